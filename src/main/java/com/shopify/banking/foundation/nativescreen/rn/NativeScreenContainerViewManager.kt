/*
 * Registers the NativeScreenView component and creates one NativeScreenContainerView per instance,
 * passing the screenId, paramsJson and presentationStyle props straight to it. Events that the
 * view raises reach JS through the direct-event table, which maps each native event name to its
 * on-prefixed prop. JS answers a navigate-for-result request with the resolveNavigationResult
 * command, which is parsed here and handed to the view.
 */
package com.shopify.banking.foundation.nativescreen.rn

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * View manager for [NativeScreenContainerView].
 */
internal class NativeScreenContainerViewManager : SimpleViewManager<NativeScreenContainerView>() {

  override fun getName(): String = NAME

  override fun createViewInstance(reactContext: ThemedReactContext): NativeScreenContainerView =
      NativeScreenContainerView(reactContext)

  @ReactProp(name = "screenId")
  fun setScreenId(view: NativeScreenContainerView, value: String?) {
    view.setScreenId(value)
  }

  @ReactProp(name = "paramsJson")
  fun setParamsJson(view: NativeScreenContainerView, value: String?) {
    view.setParamsJson(value)
  }

  @ReactProp(name = "presentationStyle")
  fun setPresentationStyle(view: NativeScreenContainerView, value: String?) {
    view.setPresentationStyle(value)
  }

  override fun onDropViewInstance(view: NativeScreenContainerView) {
    view.dispose()
    super.onDropViewInstance(view)
  }

  /**
   * Each entry pairs a native event name with the registrationName JS listens on, so a name
   * missing here cannot be delivered as a prop callback.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
      mutableMapOf(
          ContentSizeChangeEvent.EVENT_NAME to registration("onContentSizeChange"),
          NavigateEvent.EVENT_NAME to registration("onNavigate"),
          ReplaceEvent.EVENT_NAME to registration("onReplace"),
          NavigateAndPopEvent.EVENT_NAME to registration("onNavigateAndPop"),
          PopEvent.EVENT_NAME to registration("onPop"),
          PopToTopEvent.EVENT_NAME to registration("onPopToTop"),
          NavigateForResultEvent.EVENT_NAME to registration("onNavigateForResult"),
          FinishWithResultEvent.EVENT_NAME to registration("onFinishWithResult"),
          SheetDismissEvent.EVENT_NAME to registration("onSheetDismiss"),
      )

  override fun receiveCommand(
      view: NativeScreenContainerView,
      commandId: String,
      args: ReadableArray?,
  ) {
    // Command ids other than resolveNavigationResult fall through and do nothing.
    when (commandId) {
      COMMAND_RESOLVE_NAVIGATION_RESULT -> {
        // Arguments are read by position: request id, result JSON, then status JSON. The command
        // is ignored when there are no args or no request id. A missing result is sent as the JSON
        // literal null, and a missing status is sent as empty.
        if (args == null) return
        val requestId = args.getString(0) ?: return
        val resultJson = args.getString(1) ?: "null"
        val statusJson = args.getString(2) ?: ""
        view.resolveNavigationResult(requestId, resultJson, statusJson)
      }
    }
  }

  private fun registration(name: String): Map<String, String> =
      mapOf("registrationName" to name)

  companion object {
    const val NAME = "NativeScreenView"

    private const val COMMAND_RESOLVE_NAVIGATION_RESULT = "resolveNavigationResult"
  }
}
