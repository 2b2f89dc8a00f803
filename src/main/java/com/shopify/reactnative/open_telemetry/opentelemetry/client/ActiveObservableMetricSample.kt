/*
 * Holds the last value reported for one attribute set.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.client

import io.opentelemetry.api.common.Attributes

internal data class ActiveObservableMetricSample(val lastKnownValue: Any, val attributes: Attributes)
