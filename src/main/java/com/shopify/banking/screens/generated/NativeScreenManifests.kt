package com.shopify.banking.screens.generated

import com.shopify.banking.foundation.nativescreen.NativeScreenManifest
import com.shopify.banking.screens.checkdepositcapture.checkDepositCaptureScreenManifest
import com.shopify.banking.screens.earningsrate.earningsRateManifest

// Lists every screen's manifest so they can be registered from a single list.

val generatedNativeScreenManifests: List<NativeScreenManifest> = listOf(
  checkDepositCaptureScreenManifest,
  earningsRateManifest,
)
