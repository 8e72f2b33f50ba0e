/*
 * Downloads a URL to a file on external storage on a background thread while a horizontal progress
 * dialog shows the percentage done. onPreExecute shows the dialog, doInBackground streams the
 * bytes and publishes progress, onProgressUpdate moves the bar, and onPostExecute dismisses the
 * dialog, shows a toast and reports "1" for success or "0" for failure to the delegate. The caller
 * passes the source URL as the first argument and the file name as the second.
 */
package com.example.downloadimg

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

class DownloadImgAsync(private val context: Context): AsyncTask<String, Int?, String?>() {
    /**
     * Called from onPostExecute on the main thread; while it is null the outcome only appears as a
     * toast.
     */
    var delegate: AsyncResponse? = null

    private val mProgressDialog: ProgressDialog = ProgressDialog(context).apply {
        setMessage("Downloading Please wait... ")
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
    }

    private lateinit var folder: File

    private var filePath: String? = null

    // Returns null on success, an error description on failure
    override fun doInBackground(vararg urls: String?): String? {
        var input: InputStream? = null
        var output: OutputStream? = null

        try {
            try {
                val url = URL(urls[0])
                val uCon: URLConnection = url.openConnection()
                // This is -1 when the server sends no length; the connection is used only for this
                // header, and the data is fetched again by openStream below.
                val fileLength = uCon.contentLength
                (uCon as? HttpURLConnection)?.disconnect()

                // From Android 10 the app-specific external directory is used, which needs no
                // storage permission; older versions write to a shared DownloadFile folder, for
                // which MainActivity first requests WRITE_EXTERNAL_STORAGE.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    val filedir = "${context.getExternalFilesDir(null)}/Download"
                    val dirtest = File(filedir)

                    if(!dirtest.exists()) dirtest.mkdir()
                    folder = dirtest

                }else{
                    val myPath = Environment.getExternalStorageDirectory().toString()
                    folder = File(myPath, "DownloadFile")

                    folder.mkdir()
                }

                // With no second argument, urls[1] throws, and the catch below returns that
                // exception as the error text.
                val imageFile = File(folder, urls[1])
                filePath = imageFile.absolutePath
                // Failures here are only logged; the FileOutputStream below creates or truncates
                // the file itself and throws if it cannot.
                try {
                    imageFile.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                input = URL(urls[0]).openStream()
                output = FileOutputStream(imageFile.absoluteFile)

                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int

                while (input.read(data).also { count = it } != -1) {
                    // A cancelled task goes to onCancelled rather than onPostExecute, so neither a
                    // toast nor the delegate reports it.
                    if (isCancelled) {
                        input.close()
                        return null
                    }
                    total += count.toLong()

                    // For example, 2048 bytes read of 8192 publishes 25; the check skips an
                    // unknown length of -1 and avoids dividing by zero.
                    if (fileLength > 0)
                        publishProgress(((total * 100) / fileLength).toInt())

                    output.write(data, 0, count)
                }

            } catch (e: Exception) {
                return e.toString()
            }
        } finally {
            try {
                output?.close()
                input?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return null
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        mProgressDialog.dismiss()
        if (result != null) {
            // Only whether the result is null matters here; the error text itself is not passed
            // on.
            delegate?.processFinish("0")
            Toast.makeText(context, "Download Failed", Toast.LENGTH_LONG).show()
        }
        else {
            delegate?.processFinish("1")
            Toast.makeText(context,"Download Completed", Toast.LENGTH_LONG).show()
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        mProgressDialog.isIndeterminate = false
        mProgressDialog.max = 100
        // publishProgress above always sends exactly one non-null value.
        mProgressDialog.progress = values[0]!!
    }

    override fun onPreExecute() {
        super.onPreExecute()
        mProgressDialog.show()
    }
}
