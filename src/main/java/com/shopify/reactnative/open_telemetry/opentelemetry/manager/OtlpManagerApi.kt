package com.shopify.reactnative.open_telemetry.opentelemetry.manager

import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpClientConfig
import com.shopify.reactnative.open_telemetry.opentelemetry.client.ShopifyLogRecord
import java.util.Date

/**
 * Every method other than setup needs setup to have run first; OtlpManager throws
 * InvalidClientState otherwise. The identifier given to startSpan is the one addEvent and endSpan
 * pass to reach that span. spanKind takes an uppercase kind name such as "CLIENT"; OtlpManager
 * treats null or any other string as INTERNAL.
 */
interface OtlpManagerApi {
  /** Initializes the OTLP client with the provided configuration. */
  suspend fun setup(config: OtlpClientConfig): String

  /** Retrieves the ShopifyLogRecord builder that can be used to emit log events. */
  suspend fun getLogRecordBuilder(): ShopifyLogRecord

  /** Starts a span with the given attributes. */
  suspend fun startSpan(name: String, identifier: String, timestamp: Date, parentIdentifier: String? = null, spanKind: String? = null, attributes: Map<String, Any>? = emptyMap())

  /** Adds an event with the given attributes to a span. */
  suspend fun addEvent(name: String, identifier: String, timestamp: Date, attributes: Map<String, Any>? = emptyMap())

  /** Ends a span with the given attributes. */
  suspend fun endSpan(identifier: String, timestamp: Date, attributes: Map<String, Any>? = emptyMap())

  /** Emits a log message with the given severity level and attributes. */
  suspend fun emitLog(body: String, timestamp: Date, severity: Int, attributes: Map<String, Any>? = emptyMap())

  /** Emits a long counter metric with the given attributes. */
  suspend fun emitLongCounter(name: String, value: Int, attributes: Map<String, Any>? = emptyMap())

  /** Emits a double counter metric with the given attributes. */
  suspend fun emitDoubleCounter(name: String, value: Double, attributes: Map<String, Any>? = emptyMap())

  /** Emits a long histogram metric with the given attributes. */
  suspend fun emitLongHistogram(name: String, value: Int, attributes: Map<String, Any>? = emptyMap())

  /** Emits a double histogram metric with the given attributes. */
  suspend fun emitDoubleHistogram(name: String, value: Double, attributes: Map<String, Any>? = emptyMap())

  /** Emits a long gauge metric with the given attributes. */
  suspend fun emitLongGauge(name: String, value: Int, attributes: Map<String, Any>? = emptyMap())

  /** Emits a double gauge metric with the given attributes. */
  suspend fun emitDoubleGauge(name: String, value: Double, attributes: Map<String, Any>? = emptyMap())

  /** Force flush all of the queued OTLP telemetry. */
  suspend fun forceFlush()
}
