/*
 * Sends a screen name and its params JSON to JS as topNavigateAndPop, surfaced as
 * onNavigateAndPop; the payload has the same shape as NavigateEvent and only the event name
 * differs.
 */
package com.shopify.banking.foundation.nativescreen.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class NavigateAndPopEvent(
    surfaceId: Int,
    viewId: Int,
    private val name: String,
    private val paramsJson: String,
) : Event<NavigateAndPopEvent>(surfaceId, viewId) {

  override fun getEventName(): String = EVENT_NAME

  override fun getEventData(): WritableMap =
      Arguments.createMap().apply {
        putString("name", name)
        putString("paramsJson", paramsJson)
      }

  /**
   * This event is not coalesced, so repeated requests each reach JS.
   */
  override fun canCoalesce(): Boolean = false

  companion object {
    const val EVENT_NAME = "topNavigateAndPop"
  }
}
