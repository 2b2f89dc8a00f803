package com.shopify.banking.foundation.nativescreen

/**
 * Native screen presentation style, keyed by the raw string value passed in from JS.
 */
enum class PresentationStyle(val rawValue: String) {
  Default("default"),

  FormSheet("formSheet"),

  TransparentModal("transparentModal");

  /** True only for [FormSheet]. */
  val isIntrinsic: Boolean
    get() = this == FormSheet

  companion object {
    /** Looks up the style by its raw value, falling back to [Default] when nothing matches. */
    fun from(rawValue: String?): PresentationStyle {
      // Unknown or null raw values fall back to Default, so an unrecognised string from JS never
      // throws.
      return entries.firstOrNull { it.rawValue == rawValue } ?: Default
    }
  }
}
