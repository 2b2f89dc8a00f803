/*
 * A sheet fragment whose content is the FocusedSheetView's existing contentView, not an inflated
 * layout. The same contentView is returned each time a view is created, so it is detached when the
 * view is destroyed. Dismissal is passed back to the FocusedSheetView.
 */
package com.shopify.reactnativepolaris.focusedsheet

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.shopify.reactnativepolaris.ReactNativePolaris
import com.shopify.reactnativepolaris.utils.removeFromParent

/**
 * Fragment implementation for a React Native launched FocusedSheet.
 */
internal class ReactLaunchedFocusedSheetFragment(
    override val focusedSheetView: FocusedSheetView,
) : FocusedSheetFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return focusedSheetView.contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // An Android view can have only one parent, so contentView must be detached before a later
        // onCreateView hands it back and it is added again.
        focusedSheetView.contentView.removeFromParent()
        // If detachment did not take effect, a breadcrumb is recorded instead of throwing.
        if (focusedSheetView.contentView.parent != null) {
            ReactNativePolaris.leaveBreadcrumb("ReactLaunchedFocusedSheetFragment: FocusedSheet content still has a parent after removal")
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The superclass handles dismissal first, then the view is told so it can react.
        super.onDismiss(dialog)
        focusedSheetView.onDismissed()
    }
}
