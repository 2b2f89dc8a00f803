/*
 * Defines four log levels, each with a number and a matching OpenTelemetry severity; fromValue
 * finds a level by its number.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.client

import io.opentelemetry.api.logs.Severity

/**
 * Entries are not in numeric order, so use value rather than ordinal to rank severity.
 */
enum class LogSeverity(val value: Int) {
    INFO(9),
    DEBUG(5),
    WARN(13),
    ERROR(17);

    fun toOpenTelemetrySeverity(): Severity {
        return when (this) {
            INFO -> Severity.INFO
            DEBUG -> Severity.DEBUG
            WARN -> Severity.WARN
            ERROR -> Severity.ERROR
        }
    }

    companion object {
        /**
         * Returns null for any number without an entry, such as 1 or 21.
         */
        fun fromValue(value: Int): LogSeverity? {
            // For example, 13 gives WARN.
            return values().firstOrNull { it.value == value }
        }
    }

}
