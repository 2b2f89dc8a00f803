/*
 * Small helpers for finding this library's native module, posting to the main thread, unwrapping a
 * context and base64-encoding strings.
 */
package com.shopify.reactnativeshopifywebview.utils

import android.content.Context
import android.content.MutableContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.shopify.reactnativeshopifywebview.ShopifyWebViewNativeModule
import java.util.Base64

/**
 * Throws IllegalStateException with this message when the module is not registered in the context.
 */
val ReactContext.shopifyWebViewNativeModule: ShopifyWebViewNativeModule
    get() = checkNotNull(getNativeModule(ShopifyWebViewNativeModule::class.java)) {
        "ShopifyWebViewNativeModule is not available, is the package installed?"
    }

/**
 * Always posts, so even on the main thread the block runs later rather than inline.
 */
fun postOnMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/**
 * Returns null for any context that is not a MutableContextWrapper.
 */
fun Context.asMutableContextWrapper(): MutableContextWrapper? =
    this as? MutableContextWrapper

/**
 * Encodes the string's UTF-8 bytes with the standard, padded base64 alphabet.
 */
fun String.toBase64(): String {
    return Base64.getEncoder().encodeToString(this.toByteArray(Charsets.UTF_8))
}
