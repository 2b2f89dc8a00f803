package com.shopify.reactnativepolaris.pulldownbutton.menu

import android.content.Context
import android.view.View

/**
 * Collects menu sections and shows them in a [MenuWindow] anchored to a
 * given [View].
 *
 * ```
 * val builder = MenuBuilder()
 * builder.addSection(MenuSection(title = "More actions").addAction(...))
 *        .addSection(MenuSection().addAction(...))
 * builder.show(context, anchorView)
 * ```
 */
class MenuBuilder {

  /**
   * Sections display in the order they were added.
   */
  internal val sections = ArrayList<MenuSection>()

  fun addSection(section: MenuSection): MenuBuilder {
    sections.add(section)
    return this
  }

  fun show(context: Context, anchorView: View): MenuWindow {
    // A new window is created on every call, from the sections at that moment.
    val menu = MenuWindow(context, anchorView)
    menu.setRootBuilder(this)
    menu.show()
    return menu
  }

  fun clear() {
    // Keeps the same builder so that `renderMenu` can refill it.
    sections.clear()
  }
}
