package com.shopify.banking.designsystem.icons

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Named icon size presets. [NeobankIcon]'s `size` parameter takes one of these (or an explicit `Dp`).
 */
public enum class NeobankIconSize(public val dp: Dp) {
    /**
     * Base sizes before font scaling. Small at fontScale 2 draws 32dp.
     */
    ExtraSmall(8.dp),
    Small(16.dp),
    Medium(24.dp),
    Regular(36.dp),
    Large(72.dp),
}
