@file:JvmName("SoftwareVectorPainterKt")

package com.shopify.banking.designsystem.icons

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext

/**
 * Loads the drawable named by [resId] from the current Context and wraps it in a software [Painter], remembered per resId.
 */
@Composable
internal fun rememberSoftwareIconPainter(resId: Int): Painter {
    val context = LocalContext.current
    // One painter and bitmap cache per resId. A new resId builds a fresh drawable.
    return remember(resId) {
        // Throws NullPointerException when the resource yields no drawable.
        val drawable = context.getDrawable(resId)!!.mutate() // .mutate(): detach from the shared resource state
        SoftwareVectorPainter(SoftwareIconRasterizer(drawable))
    }
}
