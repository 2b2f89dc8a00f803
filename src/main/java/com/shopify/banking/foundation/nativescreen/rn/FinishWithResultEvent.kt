/*
 * Sends a result, already encoded as a JSON string, to JS as topFinishWithResult, which the view
 * manager exposes as onFinishWithResult.
 */
package com.shopify.banking.foundation.nativescreen.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class FinishWithResultEvent(
    surfaceId: Int,
    viewId: Int,
    private val resultJson: String,
) : Event<FinishWithResultEvent>(surfaceId, viewId) {

  override fun getEventName(): String = EVENT_NAME

  override fun getEventData(): WritableMap =
      Arguments.createMap().apply {
        putString("resultJson", resultJson)
      }

  /**
   * Coalescing is off so a result is never merged away before JS sees it.
   */
  override fun canCoalesce(): Boolean = false

  companion object {
    const val EVENT_NAME = "topFinishWithResult"
  }
}
