/*
 * Reports idle only while the native animated module's nodes manager says it has no active
 * animations.
 */
package com.dramevik.idling

import com.facebook.react.animated.NativeAnimatedModule
import com.facebook.react.bridge.ReactContext

class AnimatedIdlingResource(reactContext: ReactContext) : IdlingResource {
  /**
   * Construction throws with this message if the context has no native animated module.
   */
  private val animatedModule = requireNotNull(reactContext.getNativeModule(NativeAnimatedModule::class.java)) {
    "Couldn't access animated module"
  }

  override val isIdle: Boolean
    get() = !(animatedModule.invokeMethod("getNodesManager").invokeMethod("hasActiveAnimations") as Boolean)
}
