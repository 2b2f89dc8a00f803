/*
 * A bottom sheet behaviour that lets a nested vertical ScrollView scroll inside the sheet. On each
 * layout it stores a weak reference to the first ScrollView it finds under the sheet and turns on
 * nested scrolling for it. It also stores weak references to the HorizontalScrollViews under the
 * sheet. When a touch starts, it decides from those references, the finger's vertical movement and
 * the scroll position whether the sheet intercepts the touch.
 */
package com.shopify.reactnativepolaris

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.lang.ref.WeakReference

class NestedScrollingEnabledBottomSheetBehaviour<V : View> : BottomSheetBehavior<V>() {

    private var nestedScrollViewRef: WeakReference<ScrollView>? = null
    /**
     * Holds the y of the previous touch event; -1 marks that no gesture is being tracked.
     */
    private var lastYPosition: Float = -1f

    private var nestedHorizontalScrollViewRefs: List<WeakReference<HorizontalScrollView>> = emptyList()

    override fun onLayoutChild(parent: CoordinatorLayout, child: V, layoutDirection: Int): Boolean {
        val handled = super.onLayoutChild(parent, child, layoutDirection)

        // Breadth-first search that does not look inside a ScrollView it finds; firstOrNull stops
        // the lazy sequence at the first, shallowest match.
        val nestedScrollView = sequence {
            val queue = ArrayDeque<View>().apply { add(child) }
            while (queue.isNotEmpty()) {
                val view = queue.removeFirst()
                if (view is ScrollView) {
                    yield(view); continue
                }
                if (view is ViewGroup) {
                    queue.addAll(view.children)
                }
            }
        }.firstOrNull()

        // If no ScrollView is found, the reference from an earlier layout is kept as it was.
        if (nestedScrollView != null) {
            nestedScrollViewRef = WeakReference(nestedScrollView)
            ViewCompat.setNestedScrollingEnabled(nestedScrollView, true)
        }

        // The same breadth-first walk collects every HorizontalScrollView, not just the first, and
        // does not look inside one once found.
        nestedHorizontalScrollViewRefs = sequence {
            val queue = ArrayDeque<View>().apply { add(child) }
            while (queue.isNotEmpty()) {
                val view = queue.removeFirst()
                if (view is HorizontalScrollView) {
                    yield(view); continue
                }
                if (view is ViewGroup) {
                    queue.addAll(view.children)
                }
            }
        }.map { WeakReference(it) }.toList()

        return handled
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        val scrollView = this.nestedScrollViewRef?.get()

        // A touch over any horizontal scroller gets the default sheet handling, so the vertical
        // logic below is skipped.
        nestedHorizontalScrollViewRefs.forEach {
             val hv = it.get() ?: return@forEach
             val hvHit = parent.isPointInChildBounds(hv, event.x.toInt(), event.y.toInt())
             if (hvHit) {
                return super.onInterceptTouchEvent(parent, child, event)
             }
        }

        if (scrollView == null || !parent.isPointInChildBounds(scrollView, event.x.toInt(), event.y.toInt())) {
            return super.onInterceptTouchEvent(parent, child, event)
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> lastYPosition = event.y
            MotionEvent.ACTION_MOVE -> {
                // For example, moving from y 100 to 103 gives 3, which is within the 5-pixel
                // threshold, so the move counts as neither up nor down.
                val yDiff = event.y - lastYPosition
                lastYPosition = event.y

                val isScrollingDown = yDiff > MIN_MOVE_DISTANCE
                val isScrollingUp = yDiff < -MIN_MOVE_DISTANCE

                val isAtTop = scrollView.scrollY == 0
                val canScroll = scrollView.canScrollVertically(1) || scrollView.canScrollVertically(-1)

                when {
                    // Content that is scrolled away from its top and can still scroll keeps the
                    // gesture, and the sheet does not intercept.
                    scrollView.scrollY > 0 && canScroll -> return false

                    // At the top, a downward drag moves the sheet instead of the content.
                    isAtTop && isScrollingDown -> return true
                    // A collapsed sheet takes an upward drag so that it can expand.
                    this.state == STATE_COLLAPSED && isScrollingUp -> return true

                    else -> {}
                }
            }
            else -> { lastYPosition = -1f }
        }

        return super.onInterceptTouchEvent(parent, child, event)
    }

    companion object {
        /**
         * Threshold in pixels, because it is compared with differences of MotionEvent y values.
         */
        private const val MIN_MOVE_DISTANCE = 5
    }
}
