package com.shopify.banking.screens.wallet.accountBalanceChart

import java.time.LocalDate
import org.json.JSONArray

/** One chart day with its balance amount. */
data class AccountBalanceChartPoint(
  val date: LocalDate,
  val amount: Double,
) {
  companion object {
    /** Parses and sorts by date; returns null unless there are at least 2 points. */
    fun parsePoints(dataPointsJson: String?): List<AccountBalanceChartPoint>? {
      // Null or blank input returns null, the same as invalid JSON or fewer than 2 points.
      if (dataPointsJson.isNullOrBlank()) return null
      // Any malformed entry, missing key or non-ISO date discards the whole list instead of
      // skipping that item.
      return runCatching {
        val array = JSONArray(dataPointsJson)
        (0 until array.length())
          .map { index ->
            val item = array.getJSONObject(index)
            AccountBalanceChartPoint(
              date = LocalDate.parse(item.getString("date")),
              amount = item.getDouble("amount"),
            )
          }
          .sortedBy { it.date }
          .takeIf { it.size >= 2 }
      }.getOrNull()
    }

    /**
     * Null or unparseable values give null instead of throwing.
     */
    fun parseDate(value: String?): LocalDate? = value?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
  }
}
