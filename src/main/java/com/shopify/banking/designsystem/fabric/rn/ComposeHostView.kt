package com.shopify.banking.designsystem.fabric.rn

import android.view.Choreographer
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Hosts Compose content inside a Fabric component's existing `FrameLayout`.
 *
 * A concrete component subclasses this and supplies:
 *  - [measureMode] — Hug vs FillWidth sizing
 *  - [Content] — the `@Composable` tree
 *
 * and uses [emit] for typed RN-event emission.
 *
 * Measurement/layout handling (Row-measure fix, off-screen layout, retry cap,
 * content-size dedup/dispatch) is owned here so it isn't duplicated per component.
 */
abstract class ComposeHostView(context: ThemedReactContext) : FrameLayout(context), LifecycleOwner,
    SavedStateRegistryOwner {
  private val reactContext: ReactContext = context
  private val lifecycleRegistry = LifecycleRegistry(this)
  override val lifecycle: Lifecycle get() = lifecycleRegistry
  private val savedStateRegistryController = SavedStateRegistryController.create(this)
  override val savedStateRegistry: SavedStateRegistry get() = savedStateRegistryController.savedStateRegistry

  // We own the Recomposer + CoroutineScope directly and close them in
  // [dispose].
  private val recomposerScope = CoroutineScope(AndroidUiDispatcher.Main)
  private val recomposer = Recomposer(AndroidUiDispatcher.Main)

  private val composeView = ComposeView(context).apply {
    setParentCompositionContext(recomposer)
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    setContent { this@ComposeHostView.Content() }
  }

  init {
    // Restore runs first, before the lifecycle is moved on below.
    savedStateRegistryController.performRestore(null)
    lifecycleRegistry.currentState = Lifecycle.State.CREATED
    addView(composeView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    // UNDISPATCHED starts the recompose loop right away inside the constructor instead of waiting
    // for a dispatch.
    recomposerScope.launch(start = CoroutineStart.UNDISPATCHED) {
      recomposer.runRecomposeAndApplyChanges()
    }

    // The child ComposeView looks these owners up from the view tree.
    // DisposeOnViewTreeLifecycleDestroyed disposes its composition when this lifecycle reaches
    // DESTROYED.
    setViewTreeLifecycleOwner(this)
    setViewTreeSavedStateRegistryOwner(this)
  }

  /** Sizing strategy for this component (constant per subclass). */
  protected abstract fun measureMode(): ComposeHostMeasureMode

  /** The `@Composable` tree. */
  @Composable
  protected abstract fun Content()

  /**
   * Dispatch a typed RN event. `build` receives the surfaceId + viewTag for this view
   * and must return a non-null subclass of [Event<*>]. Does nothing when no event
   * dispatcher is available for this view.
   */
  protected fun emit(build: (surfaceId: Int, viewId: Int) -> Event<*>) {
    val dispatcher: EventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
    dispatcher.dispatchEvent(build(UIManagerHelper.getSurfaceId(this), id))
  }

  // --- Measurement / layout --------------------------------------------

  private var availableWidthPx = 0
  private var pendingMeasureFrame = false
  private var measureRetryCount = 0
  private var pendingDispose = false

  private var lastEmittedWidthPx = -1
  private var lastEmittedHeightPx = -1

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val measuredSize = MeasureSpec.getSize(widthMeasureSpec)
    val widthMode = MeasureSpec.getMode(widthMeasureSpec)
    // An UNSPECIFIED or zero-size pass keeps the last known width instead of wiping it.
    if (widthMode == MeasureSpec.EXACTLY || measuredSize > 0) {
      availableWidthPx = measuredSize
    }

    // Reset retry budget on every fresh measure; if the composition can't be
    // measured yet, retry on a later frame.
    measureRetryCount = 0
    val measured = measureComposition()
    if (measured != null) {
      emitContentSizeIfNeeded(measured.first, measured.second)
    } else {
      scheduleMeasure()
    }

    // The parent's spec still sizes this view. The content size reaches JS only through the event.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  override fun requestLayout() {
    super.requestLayout()
    // Content changes arrive as layout requests, so each one re-measures on a later frame and
    // re-reports the size.
    scheduleMeasure()
  }

  protected fun scheduleMeasure() {
    // Coalesces requests: at most one frame callback is pending at a time.
    if (pendingMeasureFrame) return
    pendingMeasureFrame = true
    Choreographer.getInstance().postFrameCallback {
      pendingMeasureFrame = false
      // No retry while detached; the next measure or layout request starts again.
      if (!isAttachedToWindow) {
        return@postFrameCallback
      }
      val mode = measureMode()
      // Waits for onMeasure to supply a width; this does not use up a retry.
      if (mode == ComposeHostMeasureMode.FillWidth && availableWidthPx <= 0) {
        return@postFrameCallback
      }

      val measured = measureComposition()
      if (measured != null) {
        measureRetryCount = 0
        // Lays the content out at its measured size here, outside the normal layout pass.
        composeView.layout(0, 0, measured.first, measured.second)
        emitContentSizeIfNeeded(measured.first, measured.second)
        return@postFrameCallback
      }

      // Measurement not ready yet — retry on a later frame, up to the cap.
      if (measureRetryCount++ < MAX_MEASURE_RETRIES) {
        scheduleMeasure()
      }
    }
  }

  /**
   * Measures the composition according to [measureMode]. Returns the resulting
   * (widthPx, heightPx) when both are positive. Returns null when the
   * measurement wasn't ready (e.g. FillWidth width not yet known, or a zero
   * dimension) — the caller retries via Choreographer.
   */
  private fun measureComposition(): Pair<Int, Int>? {
    // Without this, measure may return cached results for an unchanged spec.
    composeView.forceLayout()

    val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

    val mode = measureMode()
    when (mode) {
      ComposeHostMeasureMode.Hug -> {
        composeView.measure(unspecified, unspecified)

        // Guard against wide Row intrinsics: re-measure at most the parent's inner width.
        val parentInner = (parent as? View)?.let { it.width - it.paddingLeft - it.paddingRight }?.takeIf { it > 0 }
        if (parentInner != null && composeView.measuredWidth > parentInner) {
          // Forced again so the second measure is not served from cache.
          composeView.forceLayout()
          val atMost = MeasureSpec.makeMeasureSpec(parentInner, MeasureSpec.AT_MOST)
          composeView.measure(atMost, unspecified)
        }
      }

      ComposeHostMeasureMode.FillWidth -> {
        if (availableWidthPx <= 0) return null
        val exactW = MeasureSpec.makeMeasureSpec(availableWidthPx, MeasureSpec.EXACTLY)
        composeView.measure(exactW, unspecified)
      }
    }

    // FillWidth reports the available width, not the content's measured width.
    val w = if (mode == ComposeHostMeasureMode.FillWidth) availableWidthPx else composeView.measuredWidth
    val h = composeView.measuredHeight
    // Accept positive dimensions only.
    if (w <= 0 || h <= 0) return null
    return w to h
  }

  private fun emitContentSizeIfNeeded(widthPx: Int, heightPx: Int) {
    if (heightPx <= 0 || widthPx <= 0) return
    // The starting value of -1 means the first positive size always emits.
    if (widthPx == lastEmittedWidthPx && heightPx == lastEmittedHeightPx) return

    lastEmittedWidthPx = widthPx
    lastEmittedHeightPx = heightPx

    // Example: 300 px at density 2.0 gives 150 dp.
    val widthDip = PixelUtil.toDIPFromPixel(widthPx.toFloat())
    val heightDip = PixelUtil.toDIPFromPixel(heightPx.toFloat())
    emit { surfaceId, viewId -> ContentSizeChangeEvent(surfaceId, viewId, widthDip, heightDip) }
  }

  // --- Lifecycle --------------------------------------------------------

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Re-attaching cancels a deferred dispose.
    pendingDispose = false
    // Once disposed, the lifecycle never leaves DESTROYED.
    if (lifecycleRegistry.currentState != Lifecycle.State.DESTROYED) {
      lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }
  }

  /**
   * If [dispose] was requested while attached, tear down now. Otherwise drop the
   * lifecycle back to CREATED and keep the Recomposer alive so a later re-attach
   * keeps its state.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    if (pendingDispose) {
      performDispose()
      return
    }
    if (lifecycleRegistry.currentState != Lifecycle.State.DESTROYED) {
      lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }
  }

  fun dispose() {
    // While attached, teardown is deferred to onDetachedFromWindow.
    if (isAttachedToWindow) {
      pendingDispose = true
      return
    }

    performDispose()
  }

  private fun performDispose() {
    pendingDispose = false
    // DESTROYED first, so the composition is disposed before the recomposer closes and its loop's
    // scope is cancelled.
    lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    recomposer.close()
    recomposerScope.cancel()
  }

  companion object {
    private const val MAX_MEASURE_RETRIES = 10
  }
}
