/*
 * Checks MainActivity end to end against a local HTTP server that returns a 3 x 2 PNG made in
 * memory. Each test builds a fresh activity and uses Launch's press to type an address and click.
 * It then reads the saved file, the toasts, the progress dialog or the image view. serve and stop
 * run around every test, so each test gets its own server on a free port.
 */
package com.example.downloadimg

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.ProgressDialog
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.example.downloadimg.Launch.Companion.press
import com.example.downloadimg.Launch.Companion.runTasks
import com.example.downloadimg.Launch.Companion.toasts
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The exact bytes served are kept so saved files can be compared byte for byte.
     */
    private val png = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
    /**
     * Port 0 lets the system pick a free port, and serve reads it back into address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var address: String

    @Before
    fun serve() {
        server.createContext("/a.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        address = "http://127.0.0.1:${server.address.port}/a.png"
    }

    @After
    fun stop() = server.stop(0)

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun image(activity: MainActivity) = activity.findViewById<ImageView>(R.id.imageView)!!.drawable

    @Test
    fun opensWithItsThemeAndViews() {
        val activity = open()
        assertEquals(R.style.Theme_Downloadimg, activity.themeResId)
        assertEquals("Downloadimg", activity.supportActionBar!!.title)
        assertEquals("Image URL", activity.findViewById<EditText>(R.id.editText)!!.hint)
        assertEquals("Download File", activity.findViewById<Button>(R.id.btnLoad)!!.text)
        assertEquals("TODO", activity.findViewById<ImageView>(R.id.imageView)!!.contentDescription)
    }

    @Test
    fun downloadsTheImageToAFile() {
        val activity = open()
        val clicked = System.currentTimeMillis()
        press(activity, address)

        val file = File(activity.getExternalFilesDir(null), "Download").listFiles()!!.single()
        // The file name is the click time in milliseconds plus .jpeg, so it must fall between the
        // time taken before the press and now.
        assertTrue(file.name.removeSuffix(".jpeg").toLong() in clicked..System.currentTimeMillis())
        assertArrayEquals(png, file.readBytes())
        assertEquals(listOf("File Exist", "Download", "Download Completed"), toasts())
        // A dialog left at 100 and no longer showing means the download ran to its end.
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals(100, dialog.progress)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun showsTheImage() {
        val activity = open()
        press(activity, address)
        val bitmap = (image(activity) as BitmapDrawable).bitmap
        assertEquals(3, bitmap.width)
        assertEquals(2, bitmap.height)
    }

    @Test
    fun aFailedDownloadSaysSoAndShowsNoImage() {
        // Opening and closing a socket on port 0 yields a port that nothing listens on just
        // afterwards.
        val nothingListens = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/a.png"
        // The closed port fails after the empty file is made.
        for ((bad, file) in listOf("" to "File Not Exist", nothingListens to "File Exist")) {
            val activity = open()
            press(activity, bad)
            // An empty address gives File Not Exist while the closed port gives File Exist, and in
            // both cases the second toast is Download Failed.
            assertEquals(listOf(file, "Download Failed"), toasts())
            assertNull(image(activity))
            // The failure leaves the screen open rather than finishing it.
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun beforeAndroid10AsksForStorageAndSavesInDownloadFile() {
        val activity = open()
        val sdk = Build.VERSION.SDK_INT
        val folder = File(Environment.getExternalStorageDirectory(), "DownloadFile")
        // SDK_INT is forced to Android 9 so the older storage path runs, and finally restores it
        // even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            press(activity, address)
            // Before the permission answer arrives the folder exists but is empty, so the press
            // alone saves nothing there.
            assertEquals(0, folder.listFiles()!!.size)
            // The grant is delivered inside runTasks because it starts the download task that
            // writes the file.
            runTasks { activity.onRequestPermissionsResult(200, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED)) }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Robolectric's shadow records the request the press made, with code 200 and the write
        // permission.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(200, request.requestCode)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        val saved = folder.listFiles()!!.single()
        assertArrayEquals(png, saved.readBytes())
    }

    @Test
    fun aRefusedOrEmptyStorageAnswerClosesTheScreen() {
        val permissions = arrayOf(WRITE_EXTERNAL_STORAGE)
        // A denial and an empty result array both close the screen, and only a grant keeps it
        // open.
        for ((answer, closes) in listOf(intArrayOf(PERMISSION_DENIED) to true, intArrayOf() to true, intArrayOf(PERMISSION_GRANTED) to false)) {
            val activity = open()
            activity.onRequestPermissionsResult(200, permissions, answer)
            assertEquals(closes, activity.isFinishing)
        }
    }
}
