/*
 * Pairs an instrument descriptor with the handle that closes its subscription, plus a thread-safe
 * map holding the latest sample for each attribute set.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.client

import io.opentelemetry.api.common.Attributes
import io.opentelemetry.sdk.metrics.internal.descriptor.InstrumentDescriptor
import java.util.concurrent.ConcurrentHashMap

internal class ActiveObservableMetric(
  val instrumentationDescriptor: InstrumentDescriptor,
  val subscription: AutoCloseable,
  val samples: ConcurrentHashMap<Attributes, ActiveObservableMetricSample> = ConcurrentHashMap()
)
