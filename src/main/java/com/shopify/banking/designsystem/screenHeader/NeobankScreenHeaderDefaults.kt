package com.shopify.banking.designsystem.screenHeader

import androidx.compose.ui.unit.dp

/** Layout constants for the screen header. */
object NeobankScreenHeaderDefaults {
    /**
     * Given in density-independent pixels, so the physical size scales with screen density.
     */
    val minHeight = 44.dp
}
