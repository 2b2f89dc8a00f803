/*
 * Direct event, addressed to one view tag, that tells JS a sheet was dismissed; its payload is an
 * empty map.
 */
package com.shopify.reactnativepolaris.focusedsheet

import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

internal class OnDismissEvent(
    viewTag: Int
) : Event<OnDismissEvent>(viewTag) {

    companion object {
        const val EVENT_NAME = "onDismiss"
    }

    override fun getEventName(): String {
        return EVENT_NAME
    }

    override fun dispatch(rctEventEmitter: RCTEventEmitter) {
        rctEventEmitter.receiveEvent(viewTag, eventName, Arguments.createMap())
    }
}
