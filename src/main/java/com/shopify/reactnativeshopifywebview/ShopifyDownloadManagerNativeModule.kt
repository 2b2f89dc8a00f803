/*
 * Exposes one React method that registers a file already on disk with the system DownloadManager.
 * The JavaScript promise resolves with the content URI string of the new entry, or with null when
 * input or the service is missing.
 */
package com.shopify.reactnativeshopifywebview

import android.app.DownloadManager
import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.shopify.reactnativeshopifywebview.utils.getOptionalString
import java.io.File

class ShopifyDownloadManagerNativeModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ShopifyDownloadManagerNativeModule"

  @ReactMethod
  fun addCompletedDownload(fileInfo: ReadableMap, promise: Promise) {
    val name = fileInfo.getOptionalString("name")
    val mimeType = fileInfo.getOptionalString("mimeType")
    val path = fileInfo.getOptionalString("path")

    val downloadManager: DownloadManager? = reactApplicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager

    // A missing field or an unavailable DownloadManager resolves null instead of rejecting, so
    // callers must treat null as "not registered".
    if (name == null || mimeType == null || path == null || downloadManager == null) {
      return promise.resolve(null)
    }

    val cleanedPath = path.replace("file://", "")

    // Media scanning and the notification are both off, so the entry is added silently; its length
    // is read from the file at the cleaned path.
    val id = downloadManager.addCompletedDownload(
      /* title = */ name,
      /* description = */ name,
      /* isMediaScannerScannable = */ false,
      /* mimeType = */ mimeType,
      /* path = */ cleanedPath,
      /* length = */ File(cleanedPath).length(),
      /* showNotification = */ false,
    )

    // getUriForDownloadedFile may return null, and the safe call passes that on as a null result.
    return promise.resolve(downloadManager.getUriForDownloadedFile(id)?.toString())
  }
}
