/*
 * Registers the check capture screen under "CheckDepositCapture", passing it only the navigator.
 */
package com.shopify.banking.screens.checkdepositcapture

import com.shopify.banking.foundation.nativescreen.NativeScreenManifest

val checkDepositCaptureScreenManifest =
  NativeScreenManifest(
    screenId = "CheckDepositCapture",
    content = { _, navigator, _ -> CheckDepositCaptureScreen(navigator) },
  )
