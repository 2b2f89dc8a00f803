/*
 * Axis chosen by AccountBalanceChartGestureClassifier.direction from a touch delta; Undecided
 * means no axis yet.
 */
package com.shopify.banking.screens.wallet.accountBalanceChart

enum class AccountBalanceChartPanDirection {
  Undecided,
  Horizontal,
  Vertical,
}
