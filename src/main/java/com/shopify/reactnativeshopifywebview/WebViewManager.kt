/*
 * Registers the ShopifyWebView native component, whose instances are WebViewContainer views. The
 * id prop moves the registered WebView with that id into the container, which parks it again when
 * it is replaced or detached.
 */
package com.shopify.reactnativeshopifywebview

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.shopify.reactnativeshopifywebview.utils.ViewUtility
import com.shopify.reactnativeshopifywebview.utils.postOnMainThread
import com.shopify.reactnativeshopifywebview.utils.requireReactContext

class WebViewManager : SimpleViewManager<WebViewContainer>() {
  override fun getName(): String = "ShopifyWebView"

  override fun createViewInstance(reactContext: ThemedReactContext): WebViewContainer {
    return WebViewContainer(reactContext)
  }

  /**
   * When a container is dropped, the soft keyboard is closed in the current activity, if there is
   * one.
   */
  override fun onDropViewInstance(view: WebViewContainer) {
    super.onDropViewInstance(view)
    view.requireReactContext().currentActivity?.let { activity ->
      ViewUtility.closeKeyboard(activity)
    }
  }

  @ReactProp(name = "id")
  fun setId(container: WebViewContainer, id: String) {
    // Attaching is posted through postOnMainThread instead of running while the prop is applied.
    postOnMainThread {
      container.setId(id)
    }
  }
}
