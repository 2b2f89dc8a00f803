package com.shopify.banking.domains.documentCapture

import android.os.Handler
import android.os.Looper
import kotlin.math.floor
import kotlin.math.max

internal fun documentCaptureScaledDimensions(
    width: Int,
    height: Int,
    maxDimension: Int
): Pair<Int, Int> {
    require(width > 0 && height > 0 && maxDimension > 0)
    val longestSide = max(width, height)
    if (longestSide <= maxDimension) return width to height

    val scale = maxDimension.toDouble() / longestSide.toDouble()
    // Flooring can reach zero, so each side is at least 1. For example, 10000x3 with max 2000
    // gives 2000x1.
    return max(1, floor(width * scale).toInt()) to max(1, floor(height * scale).toInt())
}

internal fun documentCaptureMainThreadPoster(): (() -> Unit) -> Boolean {
    val handler = Handler(Looper.getMainLooper())
    // The result is Handler.post's, which is false when the main looper is exiting.
    return { work -> handler.post { work() } }
}
