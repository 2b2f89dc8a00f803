/*
 * Presents a builder's sections as one flat list. Each global position is mapped to a section and
 * an offset within it, and the view type and view building are delegated to that section's
 * adapter.
 */
package com.shopify.reactnativepolaris.pulldownbutton.menu

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

/**
 * Flattens a `MenuBuilder`'s sections into a single `ArrayAdapter` for the
 * popup list, delegating each position to its section's adapter.
 */
class MenuAdapter(
  context: Context,
  private val builder: MenuBuilder,
  private val menu: MenuWindow,
) : ArrayAdapter<Any>(context, 0) {

  /**
   * View type IDs; VIEW_TYPE_COUNT must cover both so the list recycles rows per type.
   */
  companion object {
    const val TYPE_MENU_ITEM = 0
    const val TYPE_COMPACT_ROW = 1
    const val VIEW_TYPE_COUNT = 2
  }

  private val sectionAdapters = ArrayList<MenuSectionAdapter>()

  init {
    for ((index, section) in builder.sections.withIndex()) {
      val sectionAdapter = MenuSectionAdapter(section, menu)
      // Dividers belong on every section except the last.
      sectionAdapter.showDivider = index < builder.sections.size - 1
      sectionAdapters.add(sectionAdapter)
    }
  }

  override fun getCount(): Int = sectionAdapters.sumOf { it.itemCount }

  override fun getItemViewType(position: Int): Int {
    val (sectionIndex, indexInSection) = getAdapterInfo(position)
    return sectionAdapters[sectionIndex].getItemViewType(indexInSection)
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val (sectionIndex, indexInSection) = getAdapterInfo(position)
    return sectionAdapters[sectionIndex].getView(indexInSection, convertView, parent)
  }

  /**
   * Walks the sections, subtracting each one's item count. With counts 2 and 3, position 3 skips
   * the first section (remaining 1) and yields (1, 1).
   */
  private fun getAdapterInfo(position: Int): Pair<Int, Int> {
    var remaining = position
    for ((index, adapter) in sectionAdapters.withIndex()) {
      if (remaining < adapter.itemCount) {
        return Pair(index, remaining)
      }
      remaining -= adapter.itemCount
    }
    // Positions at or beyond getCount return the section count as the index, one past the last
    // adapter.
    return Pair(sectionAdapters.size, remaining)
  }

  override fun getViewTypeCount(): Int = VIEW_TYPE_COUNT
}
