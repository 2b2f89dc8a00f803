/*
 * Registers the library with React Native. It adds two native modules, one that controls WebViews
 * and one that records finished downloads, and the view manager that puts WebViews into the React
 * view tree.
 */
package com.shopify.reactnativeshopifywebview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactNativeShopifyWebviewPackage : ReactPackage {

  /**
   * Adds no lookup of its own, so module lookup keeps the ReactPackage default.
   */
  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext,
  ): NativeModule? {
    return super.getModule(name, reactContext)
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return mutableListOf(
      ShopifyWebViewNativeModule(reactContext),
      ShopifyDownloadManagerNativeModule(reactContext),
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
    return mutableListOf(
      WebViewManager(),
    )
  }
}
