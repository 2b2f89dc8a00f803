package com.shopify.reactnativepolaris.pulldownbutton.menu

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.shopify.reactnativepolaris.R

/**
 * A compact row of the pull-down menu: a section's actions side by side, as icons with or without
 * their labels.
 */
class MenuCompactRowView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

  fun renderActions(actions: List<MenuAction>, compactStyle: CompactStyle, menu: MenuWindow) {
    removeAllViews()
    val inflater = LayoutInflater.from(context)
    for (action in actions) {
      val view = inflater.inflate(R.layout.polaris_menu_compact_action, this, false) as TextView
      view.text = if (compactStyle == CompactStyle.IconsWithLabels) action.title else null
      view.contentDescription = action.title
      view.tag = action.testID
      view.isEnabled = !action.disabled
      view.setTextColor(ContextCompat.getColor(context, action.textColor))
      view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, action.icon?.drawableRes ?: 0, 0, 0)
      // The same rules as the adapter's rows: a submenu drills in, a disabled action does nothing.
      if (action.submenuActions != null) {
        view.setOnClickListener { menu.drillInto(action) }
      } else if (!action.disabled) {
        view.setOnClickListener {
          menu.dismiss()
          action.onClick.invoke()
        }
      }
      addView(view)
    }
  }

  companion object {
    fun inflate(inflater: LayoutInflater, parent: ViewGroup): MenuCompactRowView =
      inflater.inflate(R.layout.polaris_menu_compact_row_view, parent, false) as MenuCompactRowView
  }
}
