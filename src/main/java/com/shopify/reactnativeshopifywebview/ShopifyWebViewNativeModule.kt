package com.shopify.reactnativeshopifywebview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Finds the invisible parking container on the window's root view and adds it on first use.
 * Returns null if the root is not a ViewGroup.
 */
internal fun Activity.findWebViewParkingContainer(): ViewGroup? {
  val root = window.decorView.rootView as? ViewGroup ?: return null
  var container = root.findViewById<ViewGroup>(R.id.webview_parking_container)

  if (container == null) {
    container = FrameLayout(root.context).apply {
      id = R.id.webview_parking_container
      layoutParams = FrameLayout.LayoutParams(
        resources.displayMetrics.widthPixels,
        resources.displayMetrics.heightPixels,
      )
      alpha = 0f
      visibility = View.INVISIBLE
      isClickable = false
    }
    root.addView(container)
  }
  return container
}
