/*
 * Lets JavaScript save a local file to a location the user picks through the Storage Access
 * Framework's create-document picker. saveFile launches a coroutine on the IO dispatcher and
 * suspends it while the picker activity runs, keeping its continuation in a shared field.
 * onActivityResult, registered as a listener in init, resumes that continuation with the picked
 * Uri or with a SaveCancelledException. After resuming, the coroutine copies the file's bytes to
 * the Uri's output stream and resolves the promise true, resolves it false on cancellation, or
 * rejects it on other errors.
 */
package com.shopify.banking.modules

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class SaveFileNativeModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener, CoroutineScope by MainScope() {
    override fun getName() = "SaveFileModule"

    /**
     * Single slot for the suspended save; a later saveFile call overwrites it.
     */
    var continuation: Continuation<Uri?>? = null

    init {
        reactContext.addActivityEventListener(this)
    }

    companion object {
        private const val REQUEST_SAVE_FILE = 1004
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results tagged with REQUEST_SAVE_FILE resume the save; any other request code is
        // ignored.
        if (requestCode == REQUEST_SAVE_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                continuation?.resumeWith(Result.success(data?.data))
            } else {
                continuation?.resumeWith(Result.failure(SaveCancelledException()))
            }
        }
    }

    override fun onNewIntent(intent: Intent) { /* no-op */ }

    @ReactMethod
    fun saveFile(path: String, promise: Promise) {
        launch(Dispatchers.IO) {
            try {
                val file = File(path)
                val uri = suspendCoroutine<Uri?> { continuation ->
                    this@SaveFileNativeModule.continuation = continuation

                    // Launch the SAF picker
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        // The picker always proposes the PDF type and the source file's name as
                        // the title, whatever the file actually contains.
                        type = "application/pdf"
                        putExtra(Intent.EXTRA_TITLE, file.name)
                    }

                    reactApplicationContext.startActivityForResult(intent, REQUEST_SAVE_FILE, null)
                } ?: return@launch

                reactApplicationContext.contentResolver
                    .openOutputStream(uri)?.use { output ->
                        file.inputStream().use { input ->
                            input.copyTo(output)
                            promise.resolve(true)
                        }
                    }
            } catch (e: SaveCancelledException) {
                // Cancellation resolves to false rather than rejecting, so JavaScript can tell it
                // apart from real failures.
                promise.resolve(false)
            } catch (e: Exception) {
                promise.reject(e)
            }
        }
    }

    class SaveCancelledException(cause: Throwable? = null) :
        Exception("User cancelled save operation.", cause)
}
