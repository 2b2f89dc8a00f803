package com.shopify.reactnativepolaris.focusedsheet

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.facebook.react.bridge.ReadableArray
import com.shopify.reactnativepolaris.ReactNativePolaris
import com.shopify.reactnativepolaris.utils.ReactContentRoot
import com.shopify.reactnativepolaris.utils.requireReactContext
import com.shopify.reactnativepolaris.utils.requireUIModuleEventDispatcher

class FocusedSheetView(context: Context) :
    ViewGroup(context) {
    private val sheetContentView = ReactContentRoot(context)
    private var currentFragment: FocusedSheetFragment? = null
    private var fragmentManager: FragmentManager? = null
    private var showEnqueued = false
    lateinit var sheetSizes: ReadableArray
    var isNativelyLaunched: Boolean = false
    var isEdgeToEdgeEnabled: Boolean = false

    val reactChildCount: Int
        get() = contentView.childCount
    val contentView: ViewGroup
        get() = if (isNativelyLaunched) this else sheetContentView

    override fun onLayout(
        changed: Boolean,
        l: Int,
        t: Int,
        r: Int,
        b: Int,
    ) {
        // Keep the fragment's sheet sizes in sync and let it relayout its content.
        currentFragment?.apply {
            sheetSizes = this@FocusedSheetView.sheetSizes
            onReactContentLayout()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val activity = requireReactContext().currentActivity
        // The library resolver is tried first. Otherwise the cast requires the current activity to
        // be an AppCompatActivity.
        val fragmentManager =
            ReactNativePolaris.resolveFragmentManager(this)
                ?: (activity as AppCompatActivity).supportFragmentManager

        this.fragmentManager = fragmentManager
        // Adopts this view's sheet fragment if it already exists so show() does not add a second one.
        currentFragment = findFocusedSheetFragment(this)
        // Handle the case when `show()` was requested before
        // the view was attached to a window.
        if (showEnqueued) {
            show()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Cleared so that a show() issued while detached is enqueued until the next attach.
        fragmentManager = null
        // Defer dismissal to a later main thread loop.
        this.post { dismiss() }
    }

    fun show() {
        // Already showing the FocusedSheet somehow?
        if (isNativelyLaunched || currentFragment != null) {
            return
        }

        // This is null before this view is attached to a window
        // from `onAttachedToWindow`
        val fragmentManager =
            fragmentManager
                ?: run {
                    showEnqueued = true
                    return
                }

        showEnqueued = false

        val newFocusedSheetFragment =
            ReactLaunchedFocusedSheetFragment(this)
        fragmentManager.beginTransaction().apply {
            add(newFocusedSheetFragment, "react-native-focused-sheet")
            // commitNow adds the fragment synchronously, before currentFragment is set. Allowing
            // state loss avoids throwing after state is saved.
            commitNowAllowingStateLoss()
        }

        currentFragment = newFocusedSheetFragment
    }

    fun dismiss() {
        // A show enqueued before attach is dropped too.
        showEnqueued = false
        currentFragment?.apply {
            // An un-added fragment is not dismissed, but the reference is still cleared below.
            if (!this.isAdded) {
                return@apply
            }

            dismissAllowingStateLoss()
        }
        currentFragment = null
    }

    fun onDismissed() {
        val eventDispatcher = requireReactContext().requireUIModuleEventDispatcher()
        eventDispatcher.dispatchEvent(OnDismissEvent(id))
        currentFragment = null
    }

    fun addReactChild(
        child: View,
        index: Int,
    ) {
        contentView.addView(child, index)
    }

    fun getReactChildAt(index: Int): View = contentView.getChildAt(index)

    fun removeReactChildAt(index: Int) {
        contentView.removeViewAt(index)
    }
}

/**
 * Searches the activity's support manager, not a resolved one, and returns the sheet fragment
 * that shows this view. Returns null if the activity is not an AppCompatActivity.
 */
private fun findFocusedSheetFragment(view: View): FocusedSheetFragment? {
    val context = view.requireReactContext()
    val activity = context.currentActivity as? AppCompatActivity ?: return null

    return activity.supportFragmentManager?.fragments?.filterIsInstance<FocusedSheetFragment>()
        ?.firstOrNull { it.focusedSheetView === view }
}
