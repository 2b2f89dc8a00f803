/*
 * Global hooks that the host app sets to supply a FragmentManager for a view and to receive
 * breadcrumb strings.
 */
package com.shopify.reactnativepolaris

import android.view.View
import androidx.fragment.app.FragmentManager

object ReactNativePolaris {
    private var focusSheetFragmentManagerProvider: ((View) -> FragmentManager)? = null

    fun setFocusSheetFragmentManagerProvider(provider: (View) -> FragmentManager) {
        focusSheetFragmentManagerProvider = provider
    }

    fun resolveFragmentManager(view: View): FragmentManager? {
        // Returns null if no provider has been set.
        return focusSheetFragmentManagerProvider?.invoke(view)
    }

    private var breadcrumbReporter: ((String) -> Unit)? = null

    fun setBreadcrumbReporter(breadcrumbReporter: ((String) -> Unit)?) {
        this.breadcrumbReporter = breadcrumbReporter
    }

    fun leaveBreadcrumb(breadcrumb: String) {
        // Does nothing if no reporter has been set.
        breadcrumbReporter?.invoke(breadcrumb)
    }
}
