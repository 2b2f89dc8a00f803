/*
 * Sends topPopToTop, exposed as onPopToTop, with an empty payload since the event name alone
 * carries the request.
 */
package com.shopify.banking.foundation.nativescreen.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class PopToTopEvent(
    surfaceId: Int,
    viewId: Int,
) : Event<PopToTopEvent>(surfaceId, viewId) {

  override fun getEventName(): String = EVENT_NAME

  override fun getEventData(): WritableMap = Arguments.createMap()

  /**
   * This event is kept uncoalesced so that every request is delivered.
   */
  override fun canCoalesce(): Boolean = false

  companion object {
    const val EVENT_NAME = "topPopToTop"
  }
}
