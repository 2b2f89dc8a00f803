/*
 * Sends a tracking name to JS as topSheetDismiss, which the view manager surfaces through the
 * onSheetDismiss prop.
 */
package com.shopify.banking.foundation.nativescreen.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class SheetDismissEvent(
    surfaceId: Int,
    viewId: Int,
    private val trackingName: String,
) : Event<SheetDismissEvent>(surfaceId, viewId) {

  override fun getEventName(): String = EVENT_NAME

  override fun getEventData(): WritableMap =
      Arguments.createMap().apply {
        putString("trackingName", trackingName)
      }

  /**
   * Coalescing is off so that each dismissal is reported separately.
   */
  override fun canCoalesce(): Boolean = false

  companion object {
    const val EVENT_NAME = "topSheetDismiss"
  }
}
