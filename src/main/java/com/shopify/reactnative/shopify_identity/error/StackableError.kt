package com.shopify.reactnative.shopify_identity.error

/**
 * An [Exception] implementation to be extended when creating named errors in shopify_identity.
 *
 * Errors should extend [StackableError] to wrap other errors in a way that can be parsed by the
 * JS layer.
 *
 * For example, an underlying error can be "stacked" into a [StackableError] like so:
 *
 * ```
 * val error = StackableError(underlying, "protocolError", "Unexpected body")
 * ```
 *
 * @property underlyingError An [Exception] to use as an underlying cause for the error.
 * @property code The error code of this error.
 * @property messageDescription The [String] description of this error.
 */
open class StackableError(
  val underlyingError: Exception?,
  val code: String,
  val messageDescription: String
) : Exception("code: $code, message: $messageDescription", underlyingError) {
  /**
   * The message describing the error.
   *
   * This getter takes the last [StackableError] in the [stack], which is the deepest stacked
   * error, and returns its [messageDescription].
   *
   * @return The `messageDescription` from the deepest [StackableError] in the [stack].
   */
  override val message: String
    get() {
      // The stack always starts with this instance, so the search finds at least one match and the
      // cast never fails. A plain cause at the end is skipped. For example, if A wraps B and B
      // wraps an IOException, this returns B's messageDescription.
      val stackableError = stack.lastOrNull { it is StackableError } as StackableError
      return stackableError.messageDescription
    }

  /**
   * The full list of errors from this instance all the way through to the earliest underlying cause.
   *
   * If the earliest underlying cause isn't a [StackableError], the list will still contain it as
   * a non-stacked error.
   *
   * To get the stack, the [underlyingError] from the instance is checked. If it is another
   * [StackableError] then it is asked for its `stack` and that stack is appended to this stack.
   * Otherwise the [underlyingError], if present, is added to the list.
   *
   * @return A list of all [Exception]s from this instance through to the earliest underlying cause.
   */
  val stack: List<Exception>
    get() = mutableListOf<Exception>(this).apply {
      // Nested stackable causes are flattened recursively. A plain cause ends the list, because
      // its own causes are not followed.
      when (val underlyingError = this@StackableError.underlyingError) {
        // With no cause, the stack holds only this instance.
        null -> {}
        is StackableError -> addAll(underlyingError.stack)
        else -> add(underlyingError)
      }
    }

  /**
   * Companion object for [StackableError] which contains static properties.
   */
  companion object {
    /**
     * A value used by a [StackableError] when its underlying `messageDescription` is not known.
     */
    const val NOT_IDENTIFIED = "Not identified"

    /**
     * The value to be used when comparing [StackableError] subclasses to determine whether their
     * equivalent RN type is unknown.
     */
    const val UNKNOWN_ERROR_TYPE = "unknown"
  }
}
