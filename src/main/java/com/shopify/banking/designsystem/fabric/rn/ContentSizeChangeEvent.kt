package com.shopify.banking.designsystem.fabric.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * Dispatched when a Compose-rendered Fabric component reports its natural
 * size. Payload is in DIPs (dp) — floats.
 */
class ContentSizeChangeEvent(
  surfaceId: Int,
  viewTag: Int,
  private val width: Float,
  private val height: Float,
) : Event<ContentSizeChangeEvent>(surfaceId, viewTag) {
  companion object {
    const val EVENT_NAME: String = "topContentSizeChange"
  }

  override fun getEventName(): String = EVENT_NAME

  /**
   * Every event shares key 0, so queued size events for the same view can coalesce and only the
   * latest is delivered.
   */
  override fun getCoalescingKey(): Short = 0

  override fun getEventData(): WritableMap = Arguments.createMap().apply {
    // Values are in dp, not pixels.
    putDouble("width", width.toDouble())
    putDouble("height", height.toDouble())
  }
}
