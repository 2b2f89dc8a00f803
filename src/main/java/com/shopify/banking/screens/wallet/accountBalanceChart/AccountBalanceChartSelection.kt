/*
 * Point index and date that AccountBalanceChartModel.selectionAtX picks for a touch x position.
 */
package com.shopify.banking.screens.wallet.accountBalanceChart

import java.time.LocalDate

data class AccountBalanceChartSelection(
  val index: Int,
  val date: LocalDate,
)
