package com.dramevik.idling

import com.facebook.react.bridge.ReactContext

/**
 * Idle when the React Native JS message queue thread is idle.
 */
class JSThreadIdlingResource(private val reactContext: ReactContext) : IdlingResource {
  /**
   * A missing JS message queue thread counts as busy, not idle.
   */
  override val isIdle: Boolean
    get() = reactContext.jsMessageQueueThread?.isIdle() ?: false
}
