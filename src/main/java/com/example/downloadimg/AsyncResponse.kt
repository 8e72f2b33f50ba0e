/*
 * Callback through which a finished download reports its outcome as a string flag.
 */
package com.example.downloadimg

interface AsyncResponse {
    fun processFinish(output:String)
}
