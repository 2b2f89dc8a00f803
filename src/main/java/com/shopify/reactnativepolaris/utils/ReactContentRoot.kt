package com.shopify.reactnativepolaris.utils

import android.content.Context
import android.view.MotionEvent
import android.view.View

import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.JSTouchDispatcher
import com.facebook.react.uimanager.RootView
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.views.view.ReactViewGroup

/**
 * Custom [RootView] that forwards the [MotionEvent]s it receives to JS, so that touches
 * inside of ReactNative views hosted in native Android containers are handled by JS.
 */
internal class ReactContentRoot(context: Context) : ReactViewGroup(context), RootView {
  /**
   * The JSTouchDispatcher handles dispatching interactions to JS
   */
  private val jsTouchDispatcher = JSTouchDispatcher(this)

  /**
   * The [EventDispatcher] of the UI manager, used to dispatch touch events to JS.
   */
  private val eventDispatcher by lazy { requireReactContext().requireUIModuleEventDispatcher() }

  /**
   * Errors are reported through the React context, with a fallback message when the throwable has
   * none.
   */
  override fun handleException(throwable: Throwable) {
    requireReactContext().handleException(
      IllegalViewOperationException(
        throwable.message ?: "Error while executing root view",
        this,
        throwable
      )
    )
  }

  override fun onChildStartedNativeGesture(childView: View?, ev: MotionEvent) {
    jsTouchDispatcher.onChildStartedNativeGesture(ev, eventDispatcher)
  }

  override fun onChildEndedNativeGesture(childView: View, ev: MotionEvent) {
    this.jsTouchDispatcher.onChildEndedNativeGesture(ev, eventDispatcher)
  }

  /**
   * Children can never stop this root from intercepting. onInterceptTouchEvent therefore keeps
   * seeing every event of a gesture and forwarding it to JS.
   */
  override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    // no-op
  }

  /**
   * Every event is sent to JS here. The super result is still returned, so native children keep
   * getting the events they would normally receive.
   */
  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    jsTouchDispatcher.handleTouchEvent(event, eventDispatcher)

    return super.onInterceptTouchEvent(event)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    jsTouchDispatcher.handleTouchEvent(event, eventDispatcher)
    super.onTouchEvent(event)
    // In case when there is no children interested in handling touch event, we return true from
    // the root view in order to receive subsequent events related to that gesture
    return true
  }

  /**
   * Overload without a child view. It does the same as the two-argument version.
   */
  override fun onChildStartedNativeGesture(ev: MotionEvent) {
    jsTouchDispatcher.onChildStartedNativeGesture(ev, eventDispatcher)
  }
}
