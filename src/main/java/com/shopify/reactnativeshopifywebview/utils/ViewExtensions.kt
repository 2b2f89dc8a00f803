/*
 * View helpers for finding the React context behind a view and for detaching a view even while its
 * parent is running a removal transition. Both throw IllegalStateException when they cannot do
 * their job.
 */
package com.shopify.reactnativeshopifywebview.utils

import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.ReactContext

fun View.requireReactContext(): ReactContext {
    // Unwraps one MutableContextWrapper layer, then requires the result to be a ReactContext.
    return (context.asMutableContextWrapper()?.baseContext ?: context) as? ReactContext
        ?: error("Could not find react context, was this view initialized by react native?")
}

fun View.removeFromParentIgnoringTransitions(maxAttempts: Int = 20) {
    (parent as? ViewGroup)?.apply {
        removeView(this@removeFromParentIgnoringTransitions)
        // Each pass ends any transition still holding the view; once the parent is null the
        // remaining passes do nothing.
        repeat(maxAttempts) {
            if (this@removeFromParentIgnoringTransitions.parent == null) return@repeat
            // bypass any potential transitions that are taking place
            endViewTransition(this@removeFromParentIgnoringTransitions)
        }
        // With the default of 20, a view still attached after 20 endViewTransition calls raises
        // IllegalStateException.
        check(this@removeFromParentIgnoringTransitions.parent == null) { "Failed to remove view from parent, could not remove it from active transition after $maxAttempts attempts." }
    }
}
