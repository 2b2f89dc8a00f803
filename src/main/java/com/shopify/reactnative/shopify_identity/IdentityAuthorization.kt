/*
 * Turns the callback-based sign-in launchers into one suspending call. openLoginAuth suspends
 * until the launcher's callback reports success, error or cancellation. It then resumes with the
 * redirect URI as a string or throws the matching LoginException. A launch that throws while
 * starting resumes with LoginException.UnknownError instead.
 */
package com.shopify.reactnative.shopify_identity

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import com.shopify.reactnative.shopify_identity.webview.BrowserAuth
import com.shopify.reactnative.shopify_identity.webview.BrowserAuthCallback
import com.shopify.reactnative.shopify_identity.webview.E2EAuth
import com.shopify.reactnative.shopify_identity.webview.FailedToLaunchAuthWebviewException
import com.shopify.reactnative.shopify_identity.webview.UserCancelledException
import com.shopify.reactnative.shopify_identity.webview.WebviewCookieSyncer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs the sign-in: the Custom Tab flow of [BrowserAuth], or with isE2E the web view flow
 * of [E2EAuth], and returns the full redirect URI that ends it.
 */
internal object IdentityAuthorization {
    suspend fun openLoginAuth(
        fromActivity: Context,
        loginUrl: String,
        additionalHeaders: Map<String, String>?,
        redirectUrl: String,
        isE2E: Boolean,
        autofillPassword: String?,
    ): String = suspendCancellableCoroutine { continuation ->
        val callback = object : BrowserAuthCallback {
            override fun onSuccess(uri: Uri) = continuation.resume(uri.toString())

            // Keeps the launcher error's message, or its toString when the message is null, so the
            // wrapped exception always carries text.
            override fun onError(error: Exception) = continuation.resumeWithException(
                LoginException.IdentityWebviewError(
                    FailedToLaunchAuthWebviewException(error.message ?: error.toString())
                )
            )

            override fun onCancelled() = continuation.resumeWithException(
                LoginException.UserError(UserCancelledException("The user cancelled the sign-in"))
            )
        }
        // A null header map reaches either launcher as an empty map.
        val headers = additionalHeaders.orEmpty()
        try {
            if (isE2E) {
                E2EAuth(WebviewCookieSyncer(CookieManager.getInstance()))
                    .launchE2EAuth(loginUrl, redirectUrl, headers, autofillPassword, fromActivity, callback)
            } else {
                BrowserAuth().launchBrowserAuth(loginUrl, redirectUrl, headers, fromActivity, callback)
            }
        } catch (e: Exception) {
            // Covers only exceptions thrown while starting a flow; failures after launch arrive
            // through the callback instead.
            continuation.resumeWithException(LoginException.UnknownError(e))
        }
    }
}
