package com.shopify.reactnative.shopify_identity.error

/**
 * A [StackableError] implementation for identity API errors.
 *
 * @param type The [IdentityApiErrorType] which describes the underlying cause of the error.
 * @param error An [Exception] to use as an underlying cause for the error.
 */
class IdentityApiError(
  val type: IdentityApiErrorType,
  error: Exception?
) : StackableError(
  error,
  type.reactNativeKey,
  NOT_IDENTIFIED
) {
  /**
   * Enumerates the types of errors that can occur when interacting with the identity API.
   *
   * @param reactNativeKey A value to be used as the error code when recreating the error on RN.
   */
  enum class IdentityApiErrorType(val reactNativeKey: String) {
    /**
     * The RSA keys could not be generated.
     */
    GENERATE_RSA_KEYS_FAILED("generateRSAKeysFailed"),

    /**
     * Signing with the RSA keys failed.
     */
    SIGN_WITH_RSA_KEYS_FAILED("signWithRSAKeysFailed"),

    /**
     * The attempt to redirect to a WebView failed.
     */
    WEBVIEW_REDIRECT_FAILED("webviewRedirectFailed"),

    /**
     * The error type is unknown.
     */
    UNKNOWN("unknown")
  }
}
