/*
 * Maps each deployment environment to its OTLP over HTTP endpoints for metrics, logs and traces,
 * and to a deployment environment label. Each getter is an exhaustive when, so a new constant must
 * be handled in every getter before the code compiles.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.client

enum class OtlpEnvironmentType {
  Development,
  Staging,
  Production;

  // Development targets 10.0.2.2, the host machine as seen from the Android emulator, unless the
  // system property otlp.development.collector names another collector (e.g. http://localhost:4318)
  private val developmentCollector: String
    get() = System.getProperty("otlp.development.collector", "http://10.0.2.2:4318")

  fun getMetricsEndpoint(): String {
    return when (this) {
      Development -> "$developmentCollector/v1/metrics"
      Staging -> "https://otlp-http-staging.collector.example/v1/metrics"
      Production -> "https://otlp-http-production.collector.example/v1/metrics"
    }
  }

  fun getLogsEndpoint(): String {
    return when (this) {
      Development -> "$developmentCollector/v1/logs"
      Staging -> "https://otlp-http-staging.collector.example/v1/logs"
      Production -> "https://otlp-http-production.collector.example/v1/logs"
    }
  }

  fun getTraceEndpoint(): String {
    return when (this) {
      Development -> "$developmentCollector/v1/traces"
      Staging -> "https://otlp-http-staging.collector.example/v1/traces"
      Production -> "https://otlp-http-production.collector.example/v1/traces"
    }
  }

  /**
   * Returns a lower-case label that is separate from the enum constant names, so renaming a
   * constant does not change the reported value.
   */
  fun getDeploymentEnvironment(): String {
    return when (this) {
      Development -> "development"
      Staging -> "staging"
      Production -> "production"
    }
  }
}
