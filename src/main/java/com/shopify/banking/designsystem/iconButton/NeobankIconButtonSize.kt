/*
 * Three button sizes, which NeobankIconButtonDefaults.sizeConfig turns into a diameter and icon
 * size.
 */
package com.shopify.banking.designsystem.iconButton

enum class NeobankIconButtonSize {
    Small,
    Medium,
    Large,
}
