/*
 * Hosts a React Native sheet inside a Material bottom sheet dialog. When the dialog is shown, it
 * attaches a custom behaviour to the bottom sheet container, listens for layout changes and, in
 * edge-to-edge mode, for window insets. Each of these paths ends in
 * updateSheetContainerToMatchScreenDimensions, which sets the container height and peek height
 * from sheetSizes, orientation and the top inset. Sliding toward hidden fades the dim, and
 * reaching the hidden state dismisses the fragment. onDestroy detaches the view and clears the
 * container reference, which makes later sizing calls do nothing.
 */
package com.shopify.reactnativepolaris.focusedsheet

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.shopify.reactnativepolaris.NestedScrollingEnabledBottomSheetBehaviour
import com.shopify.reactnativepolaris.R
import com.shopify.reactnativepolaris.ReactNativePolaris
import com.shopify.reactnativepolaris.utils.removeFromParent
import com.shopify.reactnativepolaris.utils.requireReactContext
import com.shopify.reactnativepolaris.utils.requireUIModuleEventDispatcher
import com.shopify.reactnativepolaris.utils.behaviour

abstract class FocusedSheetFragment : BottomSheetDialogFragment() {
    /**
     * Set when the dialog is shown and cleared in onDestroy. While it is null, sizing returns
     * early.
     */
    private var bottomSheetView: FrameLayout? = null
    /**
     * Only the top value is used in sizing. It stays Insets.NONE (0) unless edge-to-edge insets
     * have arrived.
     */
    private var windowInsets: Insets = Insets.NONE

    abstract val focusedSheetView: FocusedSheetView

    private val fragmentLifecycleObserver =
        Observer<LifecycleOwner?> {
            ReactNativePolaris.leaveBreadcrumb("FocusedSheet dialog lifecycle updated to '${it?.lifecycle?.currentState}'")
        }

    @delegate:SuppressLint("VisibleForTests")
    private val bottomSheetBehaviour: NestedScrollingEnabledBottomSheetBehaviour<FrameLayout> by lazy {
        NestedScrollingEnabledBottomSheetBehaviour<FrameLayout>().apply {
            // Being hideable lets the sheet be dragged fully away; the hidden state then dismisses
            // it below.
            isHideable = true

            addBottomSheetCallback(
                object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onSlide(
                        bottomSheet: View,
                        slideOffset: Float,
                    ) {
                        // slideOffset is negative between collapsed (0) and hidden (-1). For
                        // example, -0.32 gives 0.3 - 0.1 = 0.2, and -0.96 gives 0.
                        if (slideOffset < 0) {
                            val dimProgress = DEFAULT_DIM_AMOUNT + (slideOffset / 3.2f)
                            setDimAmount(dimProgress)
                        } else {
                            setDimAmount(DEFAULT_DIM_AMOUNT)
                        }
                    }

                    override fun onStateChanged(
                        bottomSheet: View,
                        newState: Int,
                    ) {
                        // Users can completely dismiss the bottom sheet,
                        // regardless of the sheet sizes that were set.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismissAllowingStateLoss()
                        }
                    }
                },
            )
        }
    }

    private val onContentRootLayoutChange =
        View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateSheetContainerToMatchScreenDimensions() }

    /**
     * Defaults to medium plus large. FocusedSheetView overwrites it in its onLayout before asking
     * for relayout.
     */
    var sheetSizes: ReadableArray =
        WritableNativeArray().apply {
            pushString("medium")
            pushString("large")
        }

    override fun getTheme(): Int =
        if (focusedSheetView.isEdgeToEdgeEnabled) {
            R.style.FocusedSheetTheme_EdgeToEdge
        } else {
            R.style.FocusedSheetTheme
        }

    internal fun setDimAmount(dimAmount: Float) {
        dialog?.window?.let { window ->
            val attrs = window.attributes ?: return@let
            attrs.dimAmount = dimAmount
            dialog?.window?.attributes = attrs
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.window?.setDimAmount(DEFAULT_DIM_AMOUNT)
        dialog.setCanceledOnTouchOutside(true)
        // observeForever is not tied to a lifecycle, so onDestroy must remove this observer.
        viewLifecycleOwnerLiveData.observeForever(fragmentLifecycleObserver)

        dialog.setOnShowListener { shownDialog ->
            ReactNativePolaris.leaveBreadcrumb("FocusedSheet setOnShowListener")

            // Throws if Material's container id is missing. The cast below assumes the container
            // is a FrameLayout.
            val bottomSheetContainer =
                (shownDialog as BottomSheetDialog).findViewById<View>(
                    com.google.android.material.R.id.design_bottom_sheet,
                ) ?: throw IllegalArgumentException("Could not find bottom sheet view in BottomSheetDialog")
            (bottomSheetContainer as FrameLayout).also {
                bottomSheetView = it
                // Replaces the container's behaviour with the lazily built one, so the slide and
                // hide callbacks above apply.
                it.behaviour = bottomSheetBehaviour
                it.addOnLayoutChangeListener(onContentRootLayoutChange)
                // Sizes the sheet right away, since no layout change may fire before the first
                // draw.
                updateSheetContainerToMatchScreenDimensions()
                // Only edge-to-edge sheets track insets; otherwise the top inset used in sizing
                // stays 0.
                if (focusedSheetView.isEdgeToEdgeEnabled) {
                    (it.parent as? View)?.let { sheetParent ->
                        ViewCompat.setOnApplyWindowInsetsListener(
                            sheetParent,
                        ) { _, windowInsets ->
                            windowInsets
                                .getInsets(
                                    WindowInsetsCompat.Type.displayCutout() or
                                            WindowInsetsCompat.Type
                                                .systemBars(),
                                ).also {
                                    // Inside the lambda, windowInsets names the parameter, so
                                    // `this` is needed to store into the fragment's field.
                                    this.windowInsets = it
                                }

                            val eventDispatcher =
                                focusedSheetView.requireReactContext().requireUIModuleEventDispatcher()
                            // Reports the same system-bar plus cutout insets to JavaScript, tagged
                            // with the sheet view's id.
                            eventDispatcher.dispatchEvent(
                                OnSafeAreaInsetsChangedEvent(
                                    focusedSheetView.id,
                                    windowInsets.getInsets(
                                        WindowInsetsCompat.Type.systemBars() or
                                                WindowInsetsCompat.Type
                                                    .displayCutout(),
                                    ),
                                ),
                            )

                            updateSheetContainerToMatchScreenDimensions()

                            // The insets are returned unconsumed, so child views still receive
                            // them.
                            windowInsets
                        }
                        // Requests a dispatch so the listener runs even if insets were already
                        // applied before it was set.
                        sheetParent.requestApplyInsets()
                    }
                }
            }
        }

        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()

        view?.run { removeFromParent() }
        // The view should have no parent after removeFromParent; if it still does, only a
        // breadcrumb is recorded.
        val isParentNull = this.view?.parent == null
        if (!isParentNull) {
            ReactNativePolaris.leaveBreadcrumb(
                "FocusedSheetFragment: FocusedSheet content still has a parent after removal",
            )
        }

        bottomSheetView = null
        viewLifecycleOwnerLiveData.removeObserver(fragmentLifecycleObserver)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        ReactNativePolaris.leaveBreadcrumb("FocusedSheet onDismiss")
    }

    /**
     * Called from FocusedSheetView.onLayout after sheetSizes has been synced.
     */
    fun onReactContentLayout() {
        // Forces the FrameLayout to recompute its size, and consequently
        // the size of its child.
        bottomSheetView?.requestLayout()
    }

    private fun updateSheetContainerToMatchScreenDimensions() {
        val sheetView = bottomSheetView ?: return

        val sizeList = sheetSizes.toArrayList()
        val isSizeLarge = "large" in sizeList
        // Only the exact list ["large"] counts. ["medium","large"] sets isSizeLarge but not
        // isAllSizeLarge.
        val isAllSizeLarge = sizeList.count() == 1 && isSizeLarge

        // Ensure that the sheet cannot be larger than the
        // view behind it, accounting for the top window inset.
        val viewHeight = (sheetView.parent as View).height
        val windowInset = windowInsets.top
        // For example, a parent height of 2000 with a top inset of 100 gives 1900.
        val maxSheetHeight = viewHeight - windowInset

        // In landscape mode, sheets peek at their full height.
        val isInOrientationLandscape =
            context?.resources?.configuration?.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
        val shouldBeFullHeight = isInOrientationLandscape || isAllSizeLarge

        // Large sheets take the full available height, all others half of it.
        val layoutParams = sheetView.layoutParams
        // Traces with a max of 1900 in portrait: ["medium","large"] gives height 1900 and peek
        // 950; ["large"] gives 1900 and 1900; ["medium"] gives 950 and 950. In landscape,
        // ["medium"] gives height 950 with peek 1900.
        layoutParams.height = if (isSizeLarge) {
            maxSheetHeight
        } else {
            maxSheetHeight / 2
        }
        sheetView.layoutParams = layoutParams
        bottomSheetBehaviour.peekHeight =
            if (shouldBeFullHeight) maxSheetHeight else maxSheetHeight / 2
    }

    companion object {
        private const val DEFAULT_DIM_AMOUNT = 0.3f
    }
}
