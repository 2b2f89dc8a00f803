package com.shopify.banking.designsystem.icons

/**
 * Icon metric constants.
 *
 * Icon content is kept inside a keyline inset of this fraction of the icon size.
 */
internal object NeobankIconMetrics {

    /**
     * Equals 1/18, so a 36dp icon keeps its content 2dp inside each edge.
     */
    const val KEYLINE_INSET_FRACTION: Float = 0.055555556f
}
