/*
 * Direct event delivered to JS as onButtonPress, carrying an empty payload. Because canCoalesce
 * returns false, every queued press is kept instead of being merged.
 */
package com.shopify.banking.designsystem.button.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class PressEvent(surfaceId: Int, viewId: Int) : Event<PressEvent>(surfaceId, viewId) {

    override fun getEventName(): String = EVENT_NAME

    override fun getEventData(): WritableMap = Arguments.createMap()

    override fun canCoalesce(): Boolean = false

    companion object {
        const val EVENT_NAME: String = "topButtonPress"
    }
}
