/*
 * Turns one menu section into the rows a list shows. An optional title row comes first. After it
 * come either one compact row holding every action, when the section is compact and has actions,
 * or one row per action. An optional divider row comes last. Positions passed in are local to this
 * section. `showDivider` is set from outside and changes both `itemCount` and where the divider
 * sits. Click listeners call back into the owning `MenuWindow` to open a submenu, go back, or
 * dismiss and run the action.
 */
package com.shopify.reactnativepolaris.pulldownbutton.menu

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

internal class MenuSectionAdapter(
  private val section: MenuSection,
  private val menu: MenuWindow,
) {
  internal var showDivider = false

  private val hasSectionTitle: Boolean
    get() = !TextUtils.isEmpty(section.title)

  private val isCompact: Boolean
    get() = section.compact != null && section.actions.isNotEmpty()

  val itemCount: Int
    get() {
      // A compact section takes one row however many actions it has. For example, a title, three
      // actions and a divider give 5 rows, while the same section made compact gives 3.
      var count = if (isCompact) 1 else section.actions.size
      if (hasSectionTitle) {
        count += 1
      }
      if (showDivider) {
        count += 1
      }
      return count
    }

  /**
   * The divider is always the last row, so this moves whenever `showDivider` or the row count
   * changes.
   */
  private val dividerPosition: Int
    get() = itemCount - 1

  private val compactRowPosition: Int
    get() = if (hasSectionTitle) 1 else 0

  fun getItemViewType(position: Int): Int =
    if (isCompactRow(position)) ITEM_TYPE_COMPACT else ITEM_TYPE_DEFAULT

  fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
    if (isCompactRow(position)) {
      val view = convertView as? MenuCompactRowView
        ?: MenuCompactRowView.inflate(LayoutInflater.from(parent.context), parent)

      // `isCompactRow` is true only when `compact` is non-null, so `checkNotNull` passes here.
      view.renderActions(section.actions, checkNotNull(section.compact), menu)

      view
    } else {
      val view = convertView as? MenuItemView
        ?: MenuItemView.inflate(LayoutInflater.from(parent.context), parent)

      renderView(view, position)
    }

  private fun renderView(view: MenuItemView, position: Int): View {
    if (isDivider(position)) {
      view.renderDivider()
    } else if (isSectionTitle(position)) {
      view.renderSectionTitle(checkNotNull(section.title))
    } else {
      val action = section.actions[getItemIndex(position)]

      view.renderAction(action)

      // A submenu wins over `isBack` and `disabled`. A disabled action with neither gets no
      // listener set here.
      if (action.submenuActions != null) {
        view.setActionOnClickListener { menu.drillInto(action) }
      } else if (action.isBack) {
        view.setActionOnClickListener { menu.goBack() }
      } else if (!action.disabled) {
        view.setActionOnClickListener {
          // The popup is dismissed before the action's callback runs.
          menu.dismiss()
          action.onClick.invoke()
        }
      }
    }

    return view
  }

  /**
   * Subtracts the title row. For example, with a title, position 2 maps to action index 1.
   */
  private fun getItemIndex(position: Int): Int {
    val itemIndexAdjustedToTitle = if (hasSectionTitle) {
      position - 1
    } else {
      position
    }

    // Make sure we always stay within the bounds of our items and dividers
    return itemIndexAdjustedToTitle.coerceAtLeast(-1).coerceAtMost(section.actions.size - 1)
  }

  private fun isDivider(position: Int): Boolean = showDivider && position == dividerPosition

  private fun isSectionTitle(position: Int): Boolean = hasSectionTitle && position == 0

  /**
   * The compact row sits directly after the title row, or first when there is no title.
   */
  private fun isCompactRow(position: Int): Boolean = isCompact && position == compactRowPosition

  companion object {
    private const val ITEM_TYPE_DEFAULT = 0
    private const val ITEM_TYPE_COMPACT = 1
  }
}
