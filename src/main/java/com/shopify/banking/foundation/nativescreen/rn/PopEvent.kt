/*
 * Sends topPop, exposed as onPop. The event name alone is the request, so the payload is an empty
 * map.
 */
package com.shopify.banking.foundation.nativescreen.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class PopEvent(
    surfaceId: Int,
    viewId: Int,
) : Event<PopEvent>(surfaceId, viewId) {

  override fun getEventName(): String = EVENT_NAME

  override fun getEventData(): WritableMap = Arguments.createMap()

  /**
   * Without this, back-to-back pops for one view could merge into a single event.
   */
  override fun canCoalesce(): Boolean = false

  companion object {
    const val EVENT_NAME = "topPop"
  }
}
