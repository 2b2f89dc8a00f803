package com.shopify.reactnativeshopifywebview

import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.internal.AndroidChoreographerProvider
import com.facebook.react.modules.core.ReactChoreographer
import com.shopify.testing.JsSideContext

/** What React Native's instance sets up before views are made: the message queue threads and the choreographer. */
fun JsSideContext.startQueuesAndChoreographer() {
  initializeMessageQueueThreads(
    ReactQueueConfigurationImpl.create(
      ReactQueueConfigurationSpec.createDefault(),
      object : QueueThreadExceptionHandler {
        override fun handleException(e: Exception) = throw e
      },
    ),
  )
  ReactChoreographer.initialize(AndroidChoreographerProvider.getInstance())
}
