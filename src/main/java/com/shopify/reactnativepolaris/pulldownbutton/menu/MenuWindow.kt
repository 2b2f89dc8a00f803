/*
 * Shows a modal dropdown list anchored to a view and themed with the menu style. `setRootBuilder`
 * stores the top-level builder and installs its adapter. `drillInto` swaps in a temporary builder:
 * a back row titled with the parent action, then the submenu's actions. `goBack` rebuilds the
 * adapter from the stored root builder. Both re-show the popup so it reflects the new adapter.
 */
package com.shopify.reactnativepolaris.pulldownbutton.menu

import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.View
import android.widget.ListPopupWindow

import androidx.appcompat.view.ContextThemeWrapper

import com.shopify.reactnativepolaris.R

class MenuWindow(private val menuContext: Context, anchorView: View) :
  ListPopupWindow(ContextThemeWrapper(menuContext, R.style.Menu), null, 0, 0) {
  private var rootBuilder: MenuBuilder? = null

  init {
    isModal = true
    setAnchorView(anchorView)
    horizontalOffset = 0
    verticalOffset = 0
    width = menuContext.resources.getDimensionPixelSize(R.dimen.menu_width)

    val location = IntArray(2)
    anchorView.getLocationOnScreen(location)

    // Opens toward the side with more room. On a 1080 px wide screen, an anchor at x 300 is left
    // of 540, so the menu aligns to START; an anchor at x 700 aligns to END.
    setDropDownGravity(if (location.first() < Resources.getSystem().displayMetrics.widthPixels / 2) {
      Gravity.TOP or Gravity.START
    } else {
      Gravity.TOP or Gravity.END
    })
  }

  fun setRootBuilder(builder: MenuBuilder) {
    rootBuilder = builder

    setAdapter(MenuAdapter(menuContext, builder, this))
  }

  fun drillInto(action: MenuAction) {
    // An action without submenu actions leaves the menu unchanged.
    val actions = action.submenuActions ?: return

    val builder = MenuBuilder()

    // Add back action first.
    builder.addSection(
      MenuSection().addAction(
        MenuAction(
          title = action.title,
          isBack = true,
          onClick = {},
        )
      )
    )

    // Now render all child actions.
    val section = MenuSection()

    for (subAction in actions) {
      section.addAction(subAction)
    }

    builder.addSection(section)

    setAdapter(MenuAdapter(menuContext, builder, this))

    // `show()` is called again so the visible popup picks up the new adapter.
    show()
  }

  fun goBack() {
    val rootBuilder = rootBuilder
    // Does nothing until `setRootBuilder` has been called.
    if (rootBuilder != null) {
      setAdapter(MenuAdapter(menuContext, rootBuilder, this))

      show()
    }
  }
}
