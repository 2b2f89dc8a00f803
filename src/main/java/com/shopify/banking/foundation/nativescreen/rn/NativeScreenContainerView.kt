/*
 * Hosts a Jetpack Compose screen inside a React Native view, and the view itself serves as the
 * lifecycle, saved-state and view-model owner for its ComposeView child. That child is driven by a
 * private Recomposer rather than the window's. React props set the screen id, the params JSON and
 * the presentation style as Compose state, and ScreenContent looks up the matching composable in
 * NativeScreenRegistry. Navigator callbacks become React events addressed to this view's tag. For
 * intrinsic presentation styles, the view measures the content itself and reports its size in
 * DIPs. The lifecycle follows window attachment and host resume until dispose performs the final
 * teardown.
 */
package com.shopify.banking.foundation.nativescreen.rn

import android.annotation.SuppressLint
import android.util.Log
import android.view.Choreographer
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.shopify.banking.foundation.nativescreen.LocalNativeScreenNavigator
import com.shopify.banking.foundation.nativescreen.NativeScreenNavigator
import com.shopify.banking.foundation.nativescreen.NativeScreenRegistry
import com.shopify.banking.foundation.nativescreen.PresentationStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The only constructor takes a ThemedReactContext, so the standard View constructors are absent
 * and this lint check is suppressed.
 */
@SuppressLint("ViewConstructor")
class NativeScreenContainerView(context: ThemedReactContext) :
    FrameLayout(context),
    LifecycleOwner,
    SavedStateRegistryOwner,
    ViewModelStoreOwner,
    LifecycleEventListener {
    companion object {
        private const val TAG = "NativeScreenLifecycle"

        /**
         * Counts extra frames, not total attempts: with 10, applyPostCompositionLayout measures up
         * to 11 times (retryCount 0 through 10) before it logs and gives up.
         */
        private const val MAX_INTRINSIC_LAYOUT_RETRIES = 10
    }

    /**
     * These are Compose snapshot states, so the React prop setters trigger recomposition of
     * ScreenContent; a null screen id renders nothing.
     */
    private var screenIdState by mutableStateOf<String?>(null)
    private var paramsJsonState by mutableStateOf("{}")
    private var presentationStyle by mutableStateOf(PresentationStyle.Default)

    private val reactContext = context

    /**
     * Seeded from the current React state because the listener only hears about later resume and
     * pause transitions.
     */
    private var hostResumed = reactContext.lifecycleState == LifecycleState.RESUMED

    /**
     * Only syncLifecycleState and dispose move this registry; it reaches DESTROYED only through
     * dispose.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateRegistryController = SavedStateRegistryController.create(this)
    private val internalViewModelStore = ViewModelStore()

    val navigator = NativeScreenNavigator()

    /**
     * Both run on the main UI dispatcher, independent of any window recomposer, so the composition
     * survives detach; dispose closes the recomposer and cancels the scope.
     */
    private val recomposerScope = CoroutineScope(AndroidUiDispatcher.Main)
    private val recomposer = Recomposer(AndroidUiDispatcher.Main)
    private val composeView: ComposeView

    /**
     * A value of -1 ensures the first positive size is always emitted, because real sizes never
     * equal -1.
     */
    private var lastEmittedWidthPx = -1
    private var lastEmittedHeightPx = -1
    /**
     * Set true only at the end of init, so requestLayout calls made during construction (addView
     * requests layout) schedule no frame work.
     */
    private var ready = false

    private var attachedToWindow = false

    private var disposed = false

    /**
     * Coalesces several requestLayout calls within one frame into a single posted callback.
     */
    private var pendingLayoutFrame = false

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateRegistryController.savedStateRegistry
    override val viewModelStore: ViewModelStore get() = internalViewModelStore

    init {
        // Each navigator callback is forwarded as a React event tagged with this view's id and
        // surface id; if the context is not a ReactContext or no dispatcher exists, the event is
        // dropped silently.
        navigator.onNavigate = { screenId, paramsJson ->
            (context as? ReactContext)?.let { rc ->
                UIManagerHelper.getEventDispatcherForReactTag(rc, id)?.dispatchEvent(
                    NavigateEvent(UIManagerHelper.getSurfaceId(this), id, screenId, paramsJson),
                )
            }
        }
        navigator.onReplace = { screenId, paramsJson ->
            (context as? ReactContext)?.let { rc ->
                UIManagerHelper.getEventDispatcherForReactTag(rc, id)?.dispatchEvent(
                    ReplaceEvent(UIManagerHelper.getSurfaceId(this), id, screenId, paramsJson),
                )
            }
        }
        navigator.onNavigateAndPop = { screenId, paramsJson ->
            (context as? ReactContext)?.let { rc ->
                UIManagerHelper.getEventDispatcherForReactTag(rc, id)?.dispatchEvent(
                    NavigateAndPopEvent(UIManagerHelper.getSurfaceId(this), id, screenId, paramsJson),
                )
            }
        }
        // Pop events carry no payload, so they go through the shared emit helper.
        navigator.onPop = {
            emit { surfaceId, viewTag -> PopEvent(surfaceId, viewTag) }
        }
        navigator.onPopToTop = {
            emit { surfaceId, viewTag -> PopToTopEvent(surfaceId, viewTag) }
        }
        // The requestId travels with the event so the JS answer can later be matched in
        // resolveNavigationResult.
        navigator.onNavigateForResult = { requestId, screenId, paramsJson ->
            (context as? ReactContext)?.let { rc ->
                UIManagerHelper.getEventDispatcherForReactTag(rc, id)?.dispatchEvent(
                    NavigateForResultEvent(
                        UIManagerHelper.getSurfaceId(this),
                        id,
                        requestId,
                        screenId,
                        paramsJson,
                    ),
                )
            }
        }
        navigator.onFinishWithResult = { resultJson ->
            (context as? ReactContext)?.let { rc ->
                UIManagerHelper.getEventDispatcherForReactTag(rc, id)?.dispatchEvent(
                    FinishWithResultEvent(UIManagerHelper.getSurfaceId(this), id, resultJson),
                )
            }
        }

        navigator.onSheetDismiss = { trackingName ->
            (context as? ReactContext)?.let { rc ->
                UIManagerHelper.getEventDispatcherForReactTag(rc, id)?.dispatchEvent(
                    SheetDismissEvent(UIManagerHelper.getSurfaceId(this), id, trackingName),
                )
            }
        }

        composeView =
            ComposeView(context).apply {
                // Composition runs under the private recomposer instead of one found from the
                // window.
                setParentCompositionContext(recomposer)
                // Dispose the composition only when the view-tree lifecycle is destroyed, not on detach
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent { ScreenContent() }
            }

        // Restoring must happen before the lifecycle leaves INITIALIZED; null means there is no
        // prior saved state.
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED

        addView(
            composeView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )

        // UNDISPATCHED starts the recompose loop synchronously inside init, so changes can be
        // applied before the first frame; the loop ends when dispose closes the recomposer.
        recomposerScope.launch(start = CoroutineStart.UNDISPATCHED) {
            recomposer.runRecomposeAndApplyChanges()
        }
        // The owners are installed on this view so the ComposeView finds them when it walks up the
        // view tree.
        setViewTreeLifecycleOwner(this)
        setViewTreeSavedStateRegistryOwner(this)
        setViewTreeViewModelStoreOwner(this)

        // This registration is balanced by removeLifecycleEventListener in dispose.
        reactContext.addLifecycleEventListener(this)
        ready = true
    }

    @Composable
    private fun ScreenContent() {
        val screenId = screenIdState ?: return
        val screenContent = NativeScreenRegistry.composableFor(screenId)
        // For an unregistered id, the effect is keyed on screenId, so it logs and pops once per
        // id; the pop reaches JS as a PopEvent.
        if (screenContent == null) {
            LaunchedEffect(screenId) {
                Log.w(TAG, "No native screen registered for id=$screenId; dismissing")
                navigator.pop()
            }
            return
        }

        val params = paramsJsonState

        // Re-measure the ComposeView on the next frame whenever the screen or its params change,
        // since the host otherwise keeps its prior measured dimensions.
        LaunchedEffect(screenId, params) {
            // The callback fires after the next frame, once the new content has been composed.
            Choreographer.getInstance().postFrameCallback { applyPostCompositionLayout() }
        }

        CompositionLocalProvider(
            LocalNativeScreenNavigator provides navigator,
        ) {
            // Each child is measured with the same constraints and all are placed at the origin;
            // the layout takes the largest width and the largest height. Children of 100x50 and
            // 80x120 give 100x120, and no children give 0x0.
            Layout(
                content = { screenContent(screenId, navigator, presentationStyle) },
                modifier = Modifier.onSizeChanged { size ->
                    onComposeContentSizeChanged(size.width, size.height)
                },
                measurePolicy = { measurables, constraints ->
                    val placeables = measurables.map { it.measure(constraints) }
                    val width = placeables.maxOfOrNull { it.width } ?: 0
                    val height = placeables.maxOfOrNull { it.height } ?: 0
                    layout(width, height) {
                        placeables.forEach { it.placeRelative(0, 0) }
                    }
                },
            )
        }
    }

    fun setScreenId(value: String?) {
        screenIdState = value
    }

    fun setParamsJson(value: String?) {
        // A null value from React resets the params to an empty JSON object.
        paramsJsonState = value ?: "{}"
    }

    fun setPresentationStyle(value: String?) {
        // Only a real change of style requests layout, because switching between intrinsic and
        // fixed sizing changes how the child is measured.
        val newStyle = PresentationStyle.from(value)
        if (presentationStyle != newStyle) {
            presentationStyle = newStyle
            if (ready) requestLayout()
        }
    }

    fun resolveNavigationResult(
        requestId: String,
        resultJson: String,
        error: String?,
    ) {
        Log.d(TAG, "resolveNavigationResult requestId=$requestId screenId=$screenIdState error=$error")
        // The navigator pairs the result or error with the pending request that has the same
        // requestId.
        navigator.resolve(requestId, resultJson, error)
    }

    override fun requestLayout() {
        super.requestLayout()
        // The child ComposeView is not re-measured by the host on its own, so schedule a
        // single re-measure pass for the next frame.
        if (!ready || pendingLayoutFrame || screenIdState == null) return
        pendingLayoutFrame = true
        Choreographer.getInstance().postFrameCallback {
            pendingLayoutFrame = false
            // The view may be detached by the time the frame arrives; detached views are not
            // re-measured.
            if (isAttachedToWindow) applyPostCompositionLayout()
        }
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        // When the width is already known, measure the ComposeView here so the content height
        // is reported synchronously.
        if (presentationStyle.isIntrinsic) {
            // A zero width means the host has not yet been given a size, so the content height
            // would be meaningless.
            val width = MeasureSpec.getSize(widthMeasureSpec)
            if (width > 0 && screenIdState != null) {
                val childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                composeView.measure(childWidthSpec, intrinsicHeightMeasureSpec())
                emitContentSizeIfNeeded(width, composeView.measuredHeight)
            }
        }
        // FrameLayout then measures the ComposeView again with the host's own specs to set the
        // host's final dimensions.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun applyPostCompositionLayout(retryCount: Int = 0) {
        // This uses the host's last measured width; before the first measure pass it is 0 and
        // nothing happens.
        val width = measuredWidth
        if (width <= 0) return
        // The Compose content may have just changed, so forceLayout re-measures the ComposeView
        // even if the width/height specs are unchanged.
        composeView.forceLayout()
        val childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        if (presentationStyle.isIntrinsic) {
            // Let the child report its own height instead of the host's measured height.
            composeView.measure(childWidthSpec, intrinsicHeightMeasureSpec())
            val height = composeView.measuredHeight
            if (height <= 0) {
                // The content may not have a height yet; retry on later frames up to
                // MAX_INTRINSIC_LAYOUT_RETRIES times before giving up.
                if (retryCount < MAX_INTRINSIC_LAYOUT_RETRIES) {
                    // A later frame is used instead of a loop, because the height only appears
                    // once composition and layout have run.
                    Choreographer.getInstance().postFrameCallback {
                        applyPostCompositionLayout(retryCount + 1)
                    }
                } else {
                    Log.w(
                        TAG,
                        "Gave up measuring intrinsic height for screenId=$screenIdState after $MAX_INTRINSIC_LAYOUT_RETRIES frames",
                    )
                }
                return
            }
            emitContentSizeIfNeeded(width, height)
            // The child is laid out at its own content height, which may differ from the host's
            // current height until React applies the emitted size.
            composeView.layout(0, 0, width, height)
        } else {
            // A non-intrinsic style fills the host exactly, so the host's measured height is
            // required and a zero height is skipped.
            val height = measuredHeight
            if (height <= 0) return
            val childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            composeView.measure(childWidthSpec, childHeightSpec)
            composeView.layout(0, 0, width, height)
        }
    }

    // Lets the content wrap its height, bounded by the display height
    private fun intrinsicHeightMeasureSpec(): Int = MeasureSpec.makeMeasureSpec(resources.displayMetrics.heightPixels, MeasureSpec.AT_MOST)

    private fun onComposeContentSizeChanged(
        widthPx: Int,
        heightPx: Int,
    ) {
        // For fixed styles React already owns the size, so content size changes are not reported.
        if (!presentationStyle.isIntrinsic) return
        emitContentSizeIfNeeded(widthPx, heightPx)
    }

    private fun emitContentSizeIfNeeded(
        widthPx: Int,
        heightPx: Int,
    ) {
        // Duplicate and zero-height sizes are dropped: after 1080x600 px is emitted, a second
        // 1080x600 is skipped, while 1080x640 is emitted.
        if (heightPx <= 0 || (widthPx == lastEmittedWidthPx && heightPx == lastEmittedHeightPx)) return
        lastEmittedWidthPx = widthPx
        lastEmittedHeightPx = heightPx

        // Pixels are converted to density-independent units using the display density, so 600 px
        // at density 3 becomes 200.
        val width = PixelUtil.toDIPFromPixel(widthPx.toFloat())
        val height = PixelUtil.toDIPFromPixel(heightPx.toFloat())

        (context as? ReactContext)?.let { rc ->
            UIManagerHelper.getEventDispatcherForReactTag(rc, id)?.dispatchEvent(
                ContentSizeChangeEvent(UIManagerHelper.getSurfaceId(this), id, width, height),
            )
        }
    }

    /**
     * This helper is inline with a crossinline builder, so each caller supplies only the event
     * constructor, and the tag and surface lookup live in one place.
     */
    private inline fun emit(crossinline build: (surfaceId: Int, viewTag: Int) -> Event<*>) {
        (context as? ReactContext)?.let { rc ->
            UIManagerHelper.getEventDispatcherForReactTag(rc, id)?.dispatchEvent(
                build(UIManagerHelper.getSurfaceId(this), id),
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detach only lowers the lifecycle; the composition is kept alive because its disposal
        // strategy waits for DESTROYED.
        attachedToWindow = true
        syncLifecycleState()
        Log.d(TAG, "onAttachedToWindow screenId=$screenIdState")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attachedToWindow = false
        syncLifecycleState()
        Log.d(TAG, "onDetachedFromWindow screenId=$screenIdState (kept alive; teardown deferred to dispose)")
    }

    override fun onHostResume() {
        hostResumed = true
        syncLifecycleState()
    }

    override fun onHostPause() {
        hostResumed = false
        syncLifecycleState()
    }

    /**
     * Host destroy drops the state to CREATED like a pause; only dispose reaches DESTROYED.
     */
    override fun onHostDestroy() {
        hostResumed = false
        syncLifecycleState()
    }

    /**
     * The mapping is: attached and resumed gives RESUMED, attached only gives STARTED, and
     * otherwise CREATED. Once disposed or destroyed it does nothing, since a LifecycleRegistry
     * cannot leave DESTROYED.
     */
    private fun syncLifecycleState() {
        if (disposed) return
        if (lifecycleRegistry.currentState == Lifecycle.State.DESTROYED) return
        lifecycleRegistry.currentState =
            when {
                attachedToWindow && hostResumed -> Lifecycle.State.RESUMED
                attachedToWindow -> Lifecycle.State.STARTED
                else -> Lifecycle.State.CREATED
            }
    }

    fun dispose() {
        Log.d(TAG, "dispose screenId=$screenIdState (final teardown)")
        // This flag is set first so that any host or window callback arriving during teardown
        // cannot move the lifecycle back.
        disposed = true
        reactContext.removeLifecycleEventListener(this)
        // Moving to DESTROYED disposes the composition through DisposeOnViewTreeLifecycleDestroyed
        // before the recomposer is closed.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        internalViewModelStore.clear()
        // This cancels pending navigator work, such as outstanding result requests, so nothing
        // waits past teardown.
        navigator.cancelAll()
        recomposer.close()
        recomposerScope.cancel()
    }
}
