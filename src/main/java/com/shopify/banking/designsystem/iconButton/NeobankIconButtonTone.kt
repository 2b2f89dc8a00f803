/*
 * Color tone, combined with emphasis and state by NeobankIconButtonDefaults.style.
 */
package com.shopify.banking.designsystem.iconButton

enum class NeobankIconButtonTone {
    Default,
    Critical,
}
