/*
 * Passes messages to the Android log at debug, error or info level; a null message is written as
 * empty.
 */
package com.norvario.core.error

import android.util.Log

/**
 * The app's log, written to Logcat.
 */
object OCVLog {
    @JvmStatic
    fun d(tag: String, msg: String?) {
        Log.d(tag, msg ?: "")
    }

    @JvmStatic
    fun e(tag: String, msg: String?) {
        Log.e(tag, msg ?: "")
    }

    @JvmStatic
    fun i(tag: String, msg: String?) {
        Log.i(tag, msg ?: "")
    }
}
