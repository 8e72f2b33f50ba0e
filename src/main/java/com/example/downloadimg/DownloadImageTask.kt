/*
 * Fetches an image off the main thread, then on the main thread puts the decoded bitmap into the
 * view. Any exception, including a missing urls[0], or a stream BitmapFactory cannot decode yields
 * null, and null leaves the view's current image in place.
 */
package com.example.downloadimg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.widget.ImageView
import java.net.URL

/**
 * Reads the image at urls[0] and shows it in imageView. A failure prints its stack trace and shows no
 * new image.
 */
class DownloadImageTask(private val imageView: ImageView): AsyncTask<String, Void, Bitmap?>() {

    override fun doInBackground(vararg urls: String?): Bitmap? {
        try {
            return URL(urls[0]).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun onPostExecute(result: Bitmap?) {
        super.onPostExecute(result)
        if (result != null) imageView.setImageBitmap(result)
    }
}
