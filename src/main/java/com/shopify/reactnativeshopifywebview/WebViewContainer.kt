package com.shopify.reactnativeshopifywebview

import android.content.Context
import android.view.Choreographer
import android.widget.FrameLayout
import com.facebook.react.modules.core.ReactChoreographer
import com.shopify.reactnativeshopifywebview.utils.asMutableContextWrapper
import com.shopify.reactnativeshopifywebview.utils.shopifyWebViewNativeModule
import com.shopify.reactnativeshopifywebview.utils.removeFromParentIgnoringTransitions
import com.shopify.reactnativeshopifywebview.utils.requireReactContext

class WebViewContainer(context: Context) : FrameLayout(context) {
  private var webView: WebView? = null
  var cleanUpOnDetachFromWindow = false

  /**
   * Parks any current web view, then moves the web view with this id in from its old parent. Its
   * wrapped context is repointed at this container's context.
   */
  fun setId(id: String) {
    cleanupWebView()

    requireReactContext().shopifyWebViewNativeModule.getWebView(id)?.let { webView ->
      webView.removeFromParentIgnoringTransitions()
      webView.context.asMutableContextWrapper()?.baseContext = context
      addView(webView)
      this.webView = webView
      webView.requestFocus()
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    if (cleanUpOnDetachFromWindow) {
      // The id is read before cleanup so the parked event can still name it. A web view that
      // another container has taken is not parked here, so no event names it.
      val webviewId = webView?.takeIf { it.parent == this }?.clientId
      cleanupWebView()

      webviewId?.let {
        requireReactContext().shopifyWebViewNativeModule.emitWebViewEventFor(
          it,
          ShopifyWebViewNativeModule.WebViewEvent.webViewParked,
        )
      }
    }
  }

  private var layoutEnqueued = false
  private val layoutCallback = Choreographer.FrameCallback {
    // Cleared first so a layout request made during this pass schedules another frame.
    layoutEnqueued = false
    measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    layout(left, top, right, bottom)
  }

  override fun requestLayout() {
    super.requestLayout()

    // Schedule a single measure and layout pass of this container on the next frame.
    // layoutCallback can still be null here when called from the superclass constructor.
    if (!layoutEnqueued && layoutCallback != null) {
      layoutEnqueued = true
      ReactChoreographer.getInstance().postFrameCallback(ReactChoreographer.CallbackType.NATIVE_ANIMATED_MODULE, layoutCallback)
    }
  }

  /**
   * Parks only while the web view is still this container's child. If another container has taken
   * it, it is left there.
   */
  private fun cleanupWebView() {
    webView?.let { webView ->
      if (webView.parent == this@WebViewContainer) {
        webView.removeFromParentIgnoringTransitions()
        requireReactContext().shopifyWebViewNativeModule.parkWebView(webView)
      }
    }
    webView = null
  }
}
