package com.dramevik.idling

import com.facebook.react.bridge.ReactContext

/**
 * Idle when the React Native native modules message queue thread is idle.
 */
class NativeModuleThreadIdlingResource(private val reactContext: ReactContext) : IdlingResource {
  /**
   * A missing native modules queue thread counts as busy, not idle.
   */
  override val isIdle: Boolean
    get() = reactContext.nativeModulesMessageQueueThread?.isIdle() ?: false
}
