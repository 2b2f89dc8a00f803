/*
 * Maps JS compact strings to styles; fromValue returns null for null or unmatched strings.
 */
package com.shopify.reactnativepolaris.pulldownbutton.menu

enum class CompactStyle(val value: String) {
  IconsOnly("icons-only"),
  IconsWithLabels("icons-with-labels");

  companion object {
    fun fromValue(value: String?): CompactStyle? {
      return values().firstOrNull { it.value == value }
    }
  }
}
