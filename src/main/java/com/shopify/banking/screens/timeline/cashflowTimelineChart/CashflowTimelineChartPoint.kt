/*
 * Holds one dated balance and parses a JSON array of them, giving the points sorted by date, or
 * null when the input can't be used.
 */
package com.shopify.banking.screens.timeline.cashflowTimelineChart

import java.time.LocalDate
import org.json.JSONArray

internal data class CashflowTimelineChartPoint(
    val date: LocalDate,
    val amount: Float,
) {
    companion object {
        fun parsePoints(dataPointsJson: String?): List<CashflowTimelineChartPoint>? {
            val json = dataPointsJson?.takeIf { it.isNotBlank() } ?: return null
            // Any failure, such as malformed JSON, a missing key or a non-ISO date, makes the
            // whole result null rather than skipping one entry.
            return runCatching {
                val array = JSONArray(json)
                val points = List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    CashflowTimelineChartPoint(
                        date = LocalDate.parse(item.getString("date")),
                        amount = item.getDouble("amount").toFloat(),
                    )
                }.sortedBy { it.date }

                // Fewer than two points also yields null.
                points.takeIf { it.size >= 2 }
            }.getOrNull()
        }

        fun parseDate(value: String?): LocalDate? =
            value?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    }
}
