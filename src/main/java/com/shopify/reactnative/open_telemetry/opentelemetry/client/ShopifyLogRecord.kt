package com.shopify.reactnative.open_telemetry.opentelemetry.client

import io.opentelemetry.api.logs.LogRecordBuilder

import java.time.Instant
import java.util.Date

class ShopifyLogRecord(
    private var logRecordBuilder: LogRecordBuilder,
    // Attributes added to every emitted log record
    private val defaultAttributes: Map<String, Any>? = mapOf()
) {
    private var attributes: Map<String, Any>? = null
    private var timestamp: Date? = null

    fun setSeverity(severity: LogSeverity): ShopifyLogRecord {
        logRecordBuilder.setSeverity(severity.toOpenTelemetrySeverity())
        return this
    }

    fun setBody(body: String): ShopifyLogRecord {
        logRecordBuilder.setBody(body)
        return this
    }

    fun setTimestamp(timestamp: Date): ShopifyLogRecord {
        this.timestamp = timestamp
        // Observed time is set to the same instant.
        logRecordBuilder.setTimestamp(timestamp.toInstant())
            .setObservedTimestamp(timestamp.toInstant())
        return this
    }

    // Custom attributes for this logRecord
    fun setAttributes(attributes: Map<String, Any>): ShopifyLogRecord {
        this.attributes = attributes
        return this
    }

    fun emit() {
        if (timestamp == null) {
            // No timestamp was set, so both times use now; the two calls may return slightly
            // different instants.
            logRecordBuilder.setTimestamp(Instant.now()).setObservedTimestamp(Instant.now())
        }

        // This record's attributes sit on the right of +, so on a shared key its own value
        // replaces the default.
        val mergedAttributes = (defaultAttributes ?: mapOf()) + (this.attributes ?: mapOf())

        val attributes = OtlpClient.convertToAttributes(mergedAttributes)

        logRecordBuilder.setAllAttributes(attributes)
        logRecordBuilder.emit()
    }
}
