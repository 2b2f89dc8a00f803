/*
 * Treats Reanimated as idle when neither its nodes manager nor its worklets animation frame queue
 * holds pending frame callbacks.
 */
package com.dramevik.idling

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext

/**
 * Idle detection for Reanimated, based on its pending frame callbacks.
 */
class ReanimatedIdlingResource(reactContext: ReactContext) : IdlingResource {
  private val reanimatedModule: NativeModule? = reactContext.nativeModules.find { it.name == "ReanimatedModule" }

  override val isIdle: Boolean
    get() {
      // Apps without a registered Reanimated module never block idling.
      if (reanimatedModule == null) {
        return true
      }

      val nodesManager = reanimatedModule.getFieldValue("mNodesManager")
      val nodesManagerHasAnimations =
        (nodesManager.getFieldValue("mFrameCallbacks") as Collection<*>).isNotEmpty()

      // If any step of this lookup throws, this check counts as empty and the nodes manager result
      // decides alone.
      val animationQueueHasAnimations =
        try {
          val workletsModule = reanimatedModule.getFieldValue("mWorkletsModule")
          val animationFrameQueue = workletsModule.getFieldValue("mAnimationFrameQueue")
          (animationFrameQueue.getFieldValue("mFrameCallbacks") as Collection<*>).isNotEmpty()
        } catch (e: Exception) {
          false
        }

      return !nodesManagerHasAnimations && !animationQueueHasAnimations
    }
}
