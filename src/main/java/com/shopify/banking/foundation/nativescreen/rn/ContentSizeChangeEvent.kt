/*
 * Reports a native content width and height to JS as the topContentSizeChange direct event, which
 * the view manager exposes as the onContentSizeChange prop.
 */
package com.shopify.banking.foundation.nativescreen.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class ContentSizeChangeEvent(
    surfaceId: Int,
    viewId: Int,
    private val width: Float,
    private val height: Float,
) : Event<ContentSizeChangeEvent>(surfaceId, viewId) {

  override fun getEventName(): String = EVENT_NAME

  override fun getEventData(): WritableMap =
      Arguments.createMap().apply {
        putDouble("width", width.toDouble())
        putDouble("height", height.toDouble())
      }

  /**
   * Every instance shares this key, so pending size events for one view can merge and only the
   * latest size reaches JS.
   */
  override fun getCoalescingKey(): Short = 0

  companion object {
    const val EVENT_NAME = "topContentSizeChange"
  }
}
