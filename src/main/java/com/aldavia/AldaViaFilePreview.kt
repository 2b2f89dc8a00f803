/*
 * Opens a file URI in an installed app that can view it, as a promise-based method called from
 * React Native JavaScript. The view intent grants read permission on the URI. If no app resolves
 * the intent, the Downloads screen opens instead. Both paths resolve the promise with the original
 * URL, and any exception thrown on the way rejects it with code preview_error.
 */
package com.aldavia

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AldaViaFilePreview(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String {
        return "AldaViaFilePreview"
    }

    @ReactMethod
    fun preview(fileURL: String, mimeType: String?, promise: Promise) {
        try {
            val activity: Activity? = reactApplicationContext.currentActivity
            if (activity == null) {
                throw Exception("Activity is null")
            }

            val uri = Uri.parse(fileURL)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // A null mimeType leaves the intent type unset, so apps are matched on the URI
                // alone.
                setDataAndType(uri, mimeType)
            }

            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
                promise.resolve(fileURL)
            } else {
                // Fallback: open Downloads
                activity.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
                promise.resolve(fileURL)
            }
        } catch (e: Exception) {
            promise.reject("preview_error", e.message, e)
        }
    }
}
