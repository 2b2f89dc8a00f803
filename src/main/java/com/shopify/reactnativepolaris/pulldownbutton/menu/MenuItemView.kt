package com.shopify.reactnativepolaris.pulldownbutton.menu

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.shopify.polaris.tokens.PolarisIcon
import com.shopify.reactnativepolaris.R

/**
 * A row of the pull-down menu: shows either a divider, a section title or an action.
 */
class MenuItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

  private val divider: View by lazy { ViewCompat.requireViewById<View>(this, R.id.polaris_menu_divider) }
  private val sectionTitle: TextView by lazy { ViewCompat.requireViewById<TextView>(this, R.id.polaris_menu_section_title) }
  private val actionView: TextView by lazy { ViewCompat.requireViewById<TextView>(this, R.id.polaris_menu_action) }

  fun renderDivider() {
    show(divider)
  }

  fun renderSectionTitle(title: String) {
    sectionTitle.text = title
    show(sectionTitle)
  }

  fun renderAction(action: MenuAction) {
    show(actionView)
    actionView.text = action.title
    actionView.tag = action.testID
    actionView.isEnabled = !action.disabled
    actionView.setTextColor(ContextCompat.getColor(context, action.textColor))
    // A back row leads with a chevron back; a submenu row ends with one pointing in.
    val start = if (action.isBack) PolarisIcon.ChevronLeftIcon else action.icon
    val end = if (action.submenuActions != null) PolarisIcon.ChevronRightIcon else null
    actionView.setCompoundDrawablesRelativeWithIntrinsicBounds(
      start?.drawableRes ?: 0, 0, end?.drawableRes ?: 0, 0
    )
  }

  fun setActionOnClickListener(onClick: () -> Unit) {
    actionView.setOnClickListener { onClick() }
  }

  /** Shows one part of the row; a recycled row loses the click listener of the row it was. */
  private fun show(part: View) {
    for (view in listOf(divider, sectionTitle, actionView)) {
      view.visibility = if (view === part) View.VISIBLE else View.GONE
    }
    actionView.setOnClickListener(null)
    actionView.isClickable = false
  }

  companion object {
    fun inflate(inflater: LayoutInflater, parent: ViewGroup): MenuItemView =
      inflater.inflate(R.layout.polaris_menu_item_view, parent, false) as MenuItemView
  }
}

/** The text colour of an action's row or icon: disabled first, then destructive. */
internal val MenuAction.textColor: Int
  get() = when {
    disabled -> R.color.text_disabled
    destructive -> R.color.text_critical
    else -> R.color.text
  }
