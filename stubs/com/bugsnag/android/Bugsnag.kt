// Stand-in for the Bugsnag error-reporting SDK (its service can't be reached from here): it logs
// what it is given instead of sending it.
package com.bugsnag.android

import android.content.Context
import android.util.Log

object Bugsnag {
    private const val TAG = "Bugsnag"

    fun start(context: Context, apiKey: String) {
        Log.i(TAG, "start for ${context.packageName}")
    }

    fun leaveBreadcrumb(message: String) {
        Log.i(TAG, "breadcrumb: $message")
    }

    fun notify(exception: Throwable) {
        Log.e(TAG, "notify", exception)
    }
}
