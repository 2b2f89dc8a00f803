/*
 * Registers the EarningsRate composable under screen id "EarningsRate", passing only the navigator
 * and ignoring the other content arguments.
 */
package com.shopify.banking.screens.earningsrate

import com.shopify.banking.foundation.nativescreen.NativeScreenManifest

public val earningsRateManifest: NativeScreenManifest = NativeScreenManifest(
  screenId = "EarningsRate",
  content = { _, navigator, _ ->
    EarningsRate(navigator = navigator)
  },
)
