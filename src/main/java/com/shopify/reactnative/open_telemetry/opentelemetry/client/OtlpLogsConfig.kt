/*
 * Carries the settings for exporting logs: service name, target environment, batching and timeout
 * values, instrumentation name and default attributes.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.client

class OtlpLogsConfig(
  val serviceName: String,
  val environment: OtlpEnvironmentType,
  val logScheduleDelay: Int = DEFAULT_LOG_SCHEDULE_DELAY,
  val logExportTimeout: Int = DEFAULT_LOG_EXPORT_TIMEOUT,
  val logMaxQueueSize: Int = DEFAULT_LOG_MAX_QUEUE_SIZE,
  val logMaxExportBatchSize: Int = DEFAULT_LOG_MAX_EXPORT_BATCH_SIZE,
  val instrumentationName: String? = "",
  val defaultAttributes: Map<String, Any> = emptyMap(),
) {
  /**
   * These defaults apply when a caller omits the batching arguments. The queue size default of
   * 2048 is four times the export batch size default of 512.
   */
  companion object {
    const val DEFAULT_LOG_SCHEDULE_DELAY = 5
    const val DEFAULT_LOG_EXPORT_TIMEOUT = 30
    const val DEFAULT_LOG_MAX_QUEUE_SIZE = 2048
    const val DEFAULT_LOG_MAX_EXPORT_BATCH_SIZE = 512
  }
}
