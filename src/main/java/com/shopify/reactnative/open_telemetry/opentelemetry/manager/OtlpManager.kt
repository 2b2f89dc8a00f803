/*
 * Forwards span, event, log, metric and flush calls to one OtlpClient that setup creates. Every
 * other method first checks that this client exists and throws InvalidClientState if it does not,
 * so setup must run before anything else. Before calling the client, each method turns null
 * attribute maps into empty maps. startSpan turns span-kind strings into SpanKind values, and
 * emitLog turns integer severities into LogSeverity values.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.manager

import com.shopify.reactnative.open_telemetry.opentelemetry.client.LogSeverity
import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpClient
import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpClientConfig
import com.shopify.reactnative.open_telemetry.opentelemetry.client.ShopifyLogRecord
import com.shopify.reactnative.open_telemetry.opentelemetry.error.OtlpError.InvalidClientState
import com.shopify.reactnative.open_telemetry.opentelemetry.error.OtlpError.InvalidLogSeverityLevel
import io.opentelemetry.api.trace.SpanKind
import java.util.Date

class OtlpManager : OtlpManagerApi {
  /**
   * Null until setup runs; every forwarding method reads it and treats null as an unset-up
   * manager.
   */
  internal var otlpClient: OtlpClient? = null

  /**
   * Each call builds a fresh client and replaces any earlier one, so later calls go to the newest
   * config; the returned string is always empty.
   */
  override suspend fun setup(config: OtlpClientConfig): String {
    otlpClient = OtlpClient(config)
    return ""
  }

  override suspend fun getLogRecordBuilder(): ShopifyLogRecord {
    // Returns from inside let when a client exists; only a null client reaches the throw.
    otlpClient?.let {
      return it.getLogRecordBuilder()
    } ?: throw InvalidClientState
  }

  override suspend fun startSpan(
      name: String,
      identifier: String,
      timestamp: Date,
      parentIdentifier: String?,
      spanKind: String?,
      attributes: Map<String, Any>?,
  ) {
    otlpClient?.let {
      // Matching is exact and case-sensitive, so null, "server" or any unknown text falls back to
      // INTERNAL, the same as "INTERNAL".
      val parsedSpanKind = when (spanKind) {
        "SERVER" -> SpanKind.SERVER
        "CLIENT" -> SpanKind.CLIENT
        "PRODUCER" -> SpanKind.PRODUCER
        "CONSUMER" -> SpanKind.CONSUMER
        "INTERNAL" -> SpanKind.INTERNAL
        else  -> SpanKind.INTERNAL
      }

      it.startSpan(name, identifier, timestamp, parentIdentifier, parsedSpanKind, attributes ?: emptyMap())
    } ?: throw InvalidClientState
  }

  override suspend fun addEvent(
    name: String,
    identifier: String,
    timestamp: Date,
    attributes: Map<String, Any>?
  ) {
    otlpClient?.let {
      it.addEvent(name, identifier, timestamp, attributes ?: emptyMap())
    } ?: throw InvalidClientState
  }

  override suspend fun endSpan(
    identifier: String,
    timestamp: Date,
    attributes: Map<String, Any>?
  ) {
    otlpClient?.let {
      it.endSpan(identifier, timestamp, attributes ?: emptyMap())
    } ?: throw InvalidClientState
  }

  override suspend fun emitLog(body: String, timestamp: Date, severity: Int, attributes: Map<String, Any>?) {
    otlpClient?.let {
      // Severity is checked only after the client check passes, so a missing client reports
      // InvalidClientState even when the severity is also invalid.
      val logSeverity = LogSeverity.fromValue(severity) ?: throw InvalidLogSeverityLevel
      it.emitLog(body, timestamp, logSeverity, attributes ?: emptyMap())
    } ?: throw InvalidClientState
  }

  /**
   * The value arrives as an Int and is passed as is to the client's long counter call.
   */
  override suspend fun emitLongCounter(name: String, value: Int, attributes: Map<String, Any>?) {
    otlpClient?.let {
      it.emitLongCounterMetric(name, value, attributes ?: emptyMap())
    } ?: throw InvalidClientState
  }

  override suspend fun emitDoubleCounter(name: String, value: Double, attributes: Map<String, Any>?) {
    otlpClient?.let {
      it.emitDoubleCounterMetric(name, value, attributes ?: emptyMap())
    } ?: throw InvalidClientState
  }

  override suspend fun emitLongHistogram(name: String, value: Int, attributes: Map<String, Any>?) {
    otlpClient?.let {
      it.emitLongHistogram(name, value, attributes ?: emptyMap())
    } ?: throw InvalidClientState
  }

  override suspend fun emitDoubleHistogram(name: String, value: Double, attributes: Map<String, Any>?) {
    otlpClient?.let {
      it.emitDoubleHistogram(name, value, attributes ?: emptyMap())
    } ?: throw InvalidClientState
  }

  override suspend fun emitLongGauge(name: String, value: Int, attributes: Map<String, Any>?) {
    otlpClient?.let {
      it.emitLongGauge(name, value, attributes ?: emptyMap())
    } ?: throw InvalidClientState
  }

  override suspend fun emitDoubleGauge(name: String, value: Double, attributes: Map<String, Any>?) {
    otlpClient?.let {
      it.emitDoubleGauge(name, value, attributes ?: emptyMap())
    } ?: throw InvalidClientState
  }

  override suspend fun forceFlush() {
    // Fails with InvalidClientState when no client has been set up.
    otlpClient?.forceFlush() ?: throw InvalidClientState
  }
}
