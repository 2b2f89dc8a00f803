/*
 * Sends a screen name and its params JSON to JS as the topNavigate event, which the view manager
 * surfaces through the onNavigate prop.
 */
package com.shopify.banking.foundation.nativescreen.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class NavigateEvent(
    surfaceId: Int,
    viewId: Int,
    private val name: String,
    private val paramsJson: String,
) : Event<NavigateEvent>(surfaceId, viewId) {

  override fun getEventName(): String = EVENT_NAME

  override fun getEventData(): WritableMap =
      Arguments.createMap().apply {
        putString("name", name)
        putString("paramsJson", paramsJson)
      }

  /**
   * Coalescing is disabled so that two quick navigations are both delivered rather than merged.
   */
  override fun canCoalesce(): Boolean = false

  companion object {
    const val EVENT_NAME = "topNavigate"
  }
}
