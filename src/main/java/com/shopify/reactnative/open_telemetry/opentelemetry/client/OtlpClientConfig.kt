/*
 * Bundles the export settings for each signal. Metrics settings are required, while logs and trace
 * settings default to null.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.client

class OtlpClientConfig(
  val metricsConfig: OtlpMetricsConfig,
  val logsConfig: OtlpLogsConfig? = null,
  val traceConfig: OtlpTraceConfig? = null
) {
  /**
   * This shortcut constructor builds only the metrics settings from its arguments, so a config
   * made this way has null logs and trace settings.
   */
  constructor(
    serviceName: String,
    environment: OtlpEnvironmentType,
    exportInterval: Long,
    instrumentationName: String? = "",
    defaultAttributes: Map<String, Any> = emptyMap()
  ) : this(
    metricsConfig = OtlpMetricsConfig(
      serviceName,
      environment,
      exportInterval,
      instrumentationName,
      defaultAttributes
    )
  )
}
