package com.shopify.reactnativepolaris.pulldownbutton.menu

import android.text.TextUtils

/**
 * Groups related actions under an optional header and compact style.
 */
class MenuSection(
  internal val title: String? = null,
  internal val compact: CompactStyle? = null,
) {
  internal val actions = ArrayList<MenuAction>()

  /**
   * A titled section with no actions is not blank, so it still shows as a header.
   */
  internal val blank: Boolean
    get() = TextUtils.isEmpty(title) && actions.isEmpty()

  fun addAction(action: MenuAction): MenuSection {
    actions.add(action)
    // Returns this so that calls can be chained.
    return this
  }
}
