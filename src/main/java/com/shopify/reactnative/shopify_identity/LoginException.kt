package com.shopify.reactnative.shopify_identity

import com.shopify.reactnative.shopify_identity.error.IdentityApiError.IdentityApiErrorType
import com.shopify.reactnative.shopify_identity.error.StackableError
import com.shopify.reactnative.shopify_identity.webview.FailedToLaunchAuthWebviewException
import com.shopify.reactnative.shopify_identity.webview.UserCancelledException

/**
 * The ways a sign-in through [IdentityAuthorization.openLoginAuth] can fail; ShopifyIdentityModule
 * turns each into its own rejection code.
 */
sealed class LoginException(error: Exception, code: String) :
    StackableError(error, code, error.message ?: NOT_IDENTIFIED) {
    /** The user left the sign-in without completing it. */
    class UserError(error: UserCancelledException) : LoginException(error, "userCancelled")

    /** The sign-in browser or web view could not run the flow. */
    class IdentityWebviewError(error: FailedToLaunchAuthWebviewException) :
        LoginException(error, IdentityApiErrorType.WEBVIEW_REDIRECT_FAILED.reactNativeKey)

    class UnknownError(error: Exception) : LoginException(error, IdentityApiErrorType.UNKNOWN.reactNativeKey)
}
