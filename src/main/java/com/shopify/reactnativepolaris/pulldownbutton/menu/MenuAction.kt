package com.shopify.reactnativepolaris.pulldownbutton.menu

import com.shopify.polaris.tokens.PolarisIcon

/**
 * Represents a single actionable item in the pull-down menu.
 *
 * - `submenuActions`: the actions of a nested submenu, or null for a plain
 *   action.
 *
 * - `onClick`: closure invoked when the action is selected.
 */
class MenuAction(
  val title: String,
  val icon: PolarisIcon? = null,
  val destructive: Boolean = false,
  val disabled: Boolean = false,
  val testID: String? = null,
  val submenuActions: List<MenuAction>? = null,
  val isBack: Boolean = false,
  val onClick: () -> Unit,
)
