/*
 * Holds the metrics export settings. exportInterval has no default, so every caller must supply
 * it.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.client

class OtlpMetricsConfig(
    val serviceName: String,
    val environment: OtlpEnvironmentType,
    val exportInterval: Long,
    val instrumentationName: String? = "",
    val defaultAttributes: Map<String, Any> = emptyMap(),
)
