/*
 * Holds the trace export settings, which match the log settings field for field under
 * trace-prefixed names.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.client

class OtlpTraceConfig(
  val serviceName: String,
  val environment: OtlpEnvironmentType,
  val traceScheduleDelay: Int = DEFAULT_TRACE_SCHEDULE_DELAY,
  val traceExportTimeout: Int = DEFAULT_TRACE_EXPORT_TIMEOUT,
  val traceMaxQueueSize: Int = DEFAULT_TRACE_MAX_QUEUE_SIZE,
  val traceMaxExportBatchSize: Int = DEFAULT_TRACE_MAX_EXPORT_BATCH_SIZE,
  val instrumentationName: String? = "",
  val defaultAttributes: Map<String, Any> = emptyMap()
  ) {
  /**
   * These defaults equal the log defaults (delay 5, timeout 30, queue 2048, batch 512), so logs
   * and traces batch alike unless a caller overrides them.
   */
  companion object {
    const val DEFAULT_TRACE_SCHEDULE_DELAY = 5
    const val DEFAULT_TRACE_EXPORT_TIMEOUT = 30
    const val DEFAULT_TRACE_MAX_QUEUE_SIZE = 2048
    const val DEFAULT_TRACE_MAX_EXPORT_BATCH_SIZE = 512
  }
}
