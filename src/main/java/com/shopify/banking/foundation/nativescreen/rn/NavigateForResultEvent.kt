/*
 * Sends a screen name, its params JSON and a request id to JS as topNavigateForResult
 * (onNavigateForResult). JS passes the same request id back as the first argument of the
 * resolveNavigationResult command, which lets the container match the answer to this request.
 */
package com.shopify.banking.foundation.nativescreen.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class NavigateForResultEvent(
    surfaceId: Int,
    viewId: Int,
    private val requestId: String,
    private val name: String,
    private val paramsJson: String,
) : Event<NavigateForResultEvent>(surfaceId, viewId) {

  override fun getEventName(): String = EVENT_NAME

  override fun getEventData(): WritableMap =
      Arguments.createMap().apply {
        putString("requestId", requestId)
        putString("name", name)
        putString("paramsJson", paramsJson)
      }

  /**
   * This event is not coalesced because each request carries its own id and must arrive.
   */
  override fun canCoalesce(): Boolean = false

  companion object {
    const val EVENT_NAME = "topNavigateForResult"
  }
}
