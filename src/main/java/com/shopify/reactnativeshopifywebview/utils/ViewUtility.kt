package com.shopify.reactnativeshopifywebview.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object ViewUtility {
    /**
     * Hides the soft keyboard from the activity's focused view, or from its window when nothing has focus.
     */
    fun closeKeyboard(activity: Activity) {
        val windowToken = (activity.currentFocus ?: activity.window.decorView).windowToken
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(windowToken, 0)
    }
}
