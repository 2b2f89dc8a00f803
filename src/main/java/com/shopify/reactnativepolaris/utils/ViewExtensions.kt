/*
 * Provides view helpers for views created by React Native. They resolve the owning `ReactContext`,
 * fetch the Fabric event dispatcher, detach a view from its parent, and search a view tree for
 * views of a given type. They also read or write a view's `CoordinatorLayout` behaviour.
 */
package com.shopify.reactnativepolaris.utils

import android.content.MutableContextWrapper
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import com.facebook.react.uimanager.events.EventDispatcher

import kotlin.sequences.sequence

/**
 * Unwraps one level of `MutableContextWrapper` before checking for a `ReactContext`, and throws
 * when none is found.
 */
internal fun View.requireReactContext(): ReactContext =
  ((context as? MutableContextWrapper)?.baseContext ?: context) as? ReactContext
    ?: throw IllegalStateException(
      "Could not find react context, was this view initialized by react native?"
    )

internal fun View.removeFromParent() {
  (parent as? ViewGroup)?.removeView(this)
}

internal fun View.asViewGroup(): ViewGroup? = this as? ViewGroup

/**
 * Breadth-first and lazy: the receiver itself is checked first, and views are visited only as the
 * sequence is consumed. The children of a matching view are not searched.
 */
internal inline fun <reified TView> View.findChildViews(): Sequence<TView> = sequence {
  var queue = ArrayDeque<View>()
  queue.add(this@findChildViews)

  while (queue.isNotEmpty()) {
    val queuedView = queue.removeFirst()

    when (queuedView) {
      is TView -> yield(queuedView)
      is ViewGroup -> queue.addAll(queuedView.children)
    }
  }
}

/**
 * Stops at the first match, which is the shallowest matching view in breadth-first order.
 */
internal inline fun <reified TView> View.findChildView(): TView? = findChildViews<TView>().firstOrNull()

/**
 * Looks up only the Fabric UI manager's dispatcher and throws if it returns null.
 */
internal fun ReactContext.requireUIModuleEventDispatcher(): EventDispatcher = UIManagerHelper
  .getEventDispatcher(this, UIManagerType.FABRIC)
  ?: throw IllegalStateException(
    "Could not find event dispatcher. " +
      "Is react native initialized?"
  )

/**
 * The getter returns null, and the setter does nothing, when the layout params are not
 * `CoordinatorLayout.LayoutParams`.
 */
@Suppress("UNCHECKED_CAST")
internal var <V : View> V.behaviour: CoordinatorLayout.Behavior<V>?
  get() = (layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as CoordinatorLayout.Behavior<V>?
  set(value) {
    (layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = value
  }
