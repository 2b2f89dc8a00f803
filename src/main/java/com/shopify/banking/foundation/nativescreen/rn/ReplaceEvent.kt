/*
 * Sends a screen name and its params JSON to JS as topReplace, surfaced through onReplace. The
 * payload has the same shape as NavigateEvent's.
 */
package com.shopify.banking.foundation.nativescreen.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class ReplaceEvent(
    surfaceId: Int,
    viewId: Int,
    private val name: String,
    private val paramsJson: String,
) : Event<ReplaceEvent>(surfaceId, viewId) {

  override fun getEventName(): String = EVENT_NAME

  override fun getEventData(): WritableMap =
      Arguments.createMap().apply {
        putString("name", name)
        putString("paramsJson", paramsJson)
      }

  /**
   * Each replace request is delivered on its own rather than merged with the next.
   */
  override fun canCoalesce(): Boolean = false

  companion object {
    const val EVENT_NAME = "topReplace"
  }
}
