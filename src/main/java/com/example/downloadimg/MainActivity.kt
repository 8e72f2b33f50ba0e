/*
 * Screen with a URL field, a download button and an image view. Each click names a file from the
 * current time in milliseconds and creates a DownloadImgAsync with this activity as delegate,
 * keeping its start in download. On Android 10 and later the download starts at once; earlier
 * versions first ask for write permission, and onRequestPermissionsResult either starts it or
 * closes the activity. The folder chosen here must match the one DownloadImgAsync picks, so that
 * processFinish checks the file the task actually wrote.
 */
package com.example.downloadimg

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.io.File

class MainActivity : AppCompatActivity(), AsyncResponse {

    private lateinit var folder: File
    private var filePath = ""
    /**
     * Pending start of the latest download; it is cleared after the permission result, so it runs
     * at most once.
     */
    private var download: (() -> Unit)? = null
    private var permissionToWriteStorage : Boolean = false
    private val REQUEST_PERMISSION : Int = 200

    private var permissions: Array<String> = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val myImageView = findViewById<View>(R.id.imageView) as ImageView
        val btnDownLoad = findViewById<View>(R.id.btnLoad) as Button
        val mWebPath = findViewById<View>(R.id.editText) as EditText

        btnDownLoad.setOnClickListener {
            val curweb = mWebPath.text.toString()
            // For example, a click at 1234567 ms gives 1234567.jpeg.
            val strdate = System.currentTimeMillis().toString()+".jpeg"
            val downloadTask = DownloadImgAsync(this)
            downloadTask.delegate = this
            // execute returns at once, so the download runs while the rest of this listener
            // continues. Before Q it waits for the storage permission in onRequestPermissionsResult.
            download = { downloadTask.execute(curweb, strdate) }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) download?.invoke()

            // Repeats the folder choice in DownloadImgAsync; if the two differ, processFinish
            // checks a path the task never writes.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                val filedir = "${getExternalFilesDir(null)}/Download"
                val dirtest = File(filedir)

                if(!dirtest.exists()) dirtest.mkdir()
                folder = dirtest
            }else{
                // The request is asynchronous; this listener carries on at once, and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION)
                val myPath = Environment.getExternalStorageDirectory().toString()
                folder = File(myPath, "DownloadFile")

                folder.mkdir()
            }

            filePath = "$folder/$strdate"

            // DownloadImageTask gets the same URL and the image view, separately from the file
            // download.
            DownloadImageTask(myImageView).execute(curweb)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the request is interrupted, counts as denied.
        permissionToWriteStorage = requestCode == REQUEST_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if(!permissionToWriteStorage) finish() else download?.invoke()
        download = null
    }

    override fun processFinish(output: String){
        // filePath comes from the latest click, so if another click came before this download
        // ended, the newer file is checked.
        val nf = File(filePath)
        if (nf.exists()) Toast.makeText(this, "File Exist", Toast.LENGTH_LONG).show()
        else Toast.makeText(this, "File Not Exist", Toast.LENGTH_LONG).show()

        // "1" is the success flag from DownloadImgAsync; on "0" only the existence toast appears.
        if(output == "1") Toast.makeText(this,"Download", Toast.LENGTH_LONG).show()
    }
}
