/*
 * Defines login errors whose message also serves as an analytics label, for example
 * redirection_failed_ followed by the reason.
 */
package com.shopify.reactnative.shopify_identity.webview

sealed class WebviewLoginError(analyticsErrorMessage: String) :
    RuntimeException(analyticsErrorMessage) {
    val analyticsErrorMessage = analyticsErrorMessage

    class RedirectionFailed(reason: String) :
        WebviewLoginError("redirection_failed_$reason")
}
