package com.shopify.testing

import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.CxxCallbackImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.nativecore.ShadowCxxCallbackImpl
import org.robolectric.shadow.api.Shadow

/**
 * Plays the JavaScript side's subscription to a TurboModule's events: sets the module's
 * `mEventEmitterCallback` as React Native's native layer does and returns the events
 * (name to payload) that reach it; [onEvent], if given, answers each as it comes.
 */
fun subscribeToEvents(
  module: BaseJavaModule,
  onEvent: ((String, ReadableMap?) -> Unit)? = null,
): List<Pair<String, ReadableMap?>> {
  val callback = CxxCallbackImpl::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
  BaseJavaModule::class.java.getDeclaredMethod("setEventEmitterCallback", CxxCallbackImpl::class.java)
    .apply { isAccessible = true }
    .invoke(module, callback)
  val shadow = Shadow.extract<ShadowCxxCallbackImpl>(callback)
  if (onEvent != null) shadow.listener = java.util.function.Consumer { onEvent(it.getString(0)!!, it.getMap(1)) }
  return object : AbstractList<Pair<String, ReadableMap?>>() {
    override val size get() = shadow.invocations.size
    override fun get(index: Int) = shadow.invocations[index].let { it.getString(0)!! to it.getMap(1) }
  }
}
