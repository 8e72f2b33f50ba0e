/*
 * Drives MainActivity under Robolectric as a command-line host and gives the tests shared helpers.
 * start builds the activity and prints its labels. Only when the url system property is set does
 * it call press, which wraps the typing and click in runTasks. runTasks holds back each AsyncTask
 * runnable queued during the action instead of running it, then replays them on one background
 * thread. Finally it idles the paused main looper, so onPostExecute and other posted callbacks run
 * before the toasts and the view are read.
 */
package com.example.downloadimg

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The start. Robolectric is the app's host here, and this class does the host's part: it starts
 * MainActivity and prints what the screen shows. Given -Durl=<address>, it types the address,
 * presses the button, and prints the toasts, the download folder and the image shown.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Title: ${activity.title}")
        println("Field: ${activity.findViewById<EditText>(R.id.editText)!!.hint}")
        println("Button: ${activity.findViewById<Button>(R.id.btnLoad)!!.text}")
        // Without the property the run ends after the labels and no request is made.
        val url = System.getProperty("url") ?: return

        press(activity, url)
        toasts().forEach { println("Toast: $it") }
        // listFiles gives null when the folder is missing, so nothing is printed then.
        File(activity.getExternalFilesDir(null), "Download").listFiles()?.forEach { println("File: $it, ${it.length()} bytes") }
        val image = activity.findViewById<ImageView>(R.id.imageView)!!.drawable as BitmapDrawable?
        println("Image shown: " + (image?.bitmap?.let { "${it.width} x ${it.height}" } ?: "none"))
    }

    companion object {
        /** Types the address and presses the button, then runs the tasks that the click starts. */
        fun press(activity: MainActivity, address: String) = runTasks {
            // Clearing here makes toasts() report only what this press produced.
            ShadowToast.reset()
            activity.findViewById<EditText>(R.id.editText)!!.setText(address)
            activity.findViewById<Button>(R.id.btnLoad)!!.performClick()
        }

        /**
         * Runs the action. The tasks that it starts run after it returns, one at a time as
         * AsyncTask's default executor runs them; waits at most 30 s.
         */
        fun runTasks(action: () -> Unit) {
            val tasks = mutableListOf<Runnable>()
            // The override stores each submitted runnable, so nothing runs while the click handler
            // is still executing.
            ShadowPausedAsyncTask.overrideExecutor { tasks.add(it) }
            action()
            val thread = Executors.newSingleThreadExecutor()
            tasks.forEach(thread::execute)
            thread.shutdown()
            // If the tasks take longer than 30 s the wait just ends, and the looper is idled over
            // whatever has finished.
            thread.awaitTermination(30, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** The texts of the toasts shown since the last press, in order. */
        fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
            .map { ReflectionHelpers.getField(Shadow.extract<ShadowToast>(it), "text") }
    }
}
