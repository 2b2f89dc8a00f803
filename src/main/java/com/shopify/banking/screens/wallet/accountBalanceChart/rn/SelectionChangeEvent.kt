/*
 * Carries one chart selection change to JS as a direct event whose payload holds the view tag and
 * the chosen date key.
 */
package com.shopify.banking.screens.wallet.accountBalanceChart.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class SelectionChangeEvent(
  surfaceId: Int,
  viewId: Int,
  private val dateKey: String
) : Event<SelectionChangeEvent>(surfaceId, viewId) {

  override fun getEventName(): String = EVENT_NAME

  override fun getEventData(): WritableMap =
    Arguments.createMap().apply {
      // The tag comes from the Event base, letting JS match the payload to its view.
      putInt("target", viewTag)
      putString("dateKey", dateKey)
    }

  companion object {
    const val EVENT_NAME = "onSelectionChange"
  }
}
