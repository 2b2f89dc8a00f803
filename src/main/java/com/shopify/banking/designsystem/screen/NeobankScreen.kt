package com.shopify.banking.designsystem.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.shopify.banking.designsystem.screenHeader.NeobankScreenHeaderDefaults
import com.shopify.banking.designsystem.theme.NeobankTheme
import com.shopify.banking.designsystem.tokens.generated.NeobankScreenFade

/**
 * The measured header overlay height, published so any descendant can keep
 * its content clear of the header overlay.
 */
val localNeobankScreenHeaderHeight: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/**
 * The measured footer overlay height, or 0.dp when the screen has no footer.
 */
val localNeobankScreenFooterHeight: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/**
 * Depth of the feathered tail on each overlay's content-facing edge, taken
 * from the shared screen-fade token.
 */
private val FadeTail = NeobankScreenFade.shared.tail

/**
 * The screen layout. It owns the presentational concerns every screen shares:
 * the surface background and the header/footer overlays, which are drawn on
 * top of [content] (absolutely positioned, inset-aware).
 */
@Composable
fun NeobankScreen(
    modifier: Modifier = Modifier,
    background: Color = NeobankTheme.colors.surfaceBase,
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    fade: ScreenFade = ScreenFade.None,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Read every composition, but only the first composition's value seeds the reserved header
    // height below.
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Reserve the header's height from the first frame (status-bar inset plus
    // the minimum header height) until the real height is measured.
    val headerHeight = remember {
        // The initial value is computed once, because remember has no keys.
        mutableStateOf(
            if (header != null) {
                statusBarTop + NeobankScreenHeaderDefaults.minHeight
            } else {
                0.dp
            }
        )
    }
    // The footer reserves nothing until its first measurement.
    val footerHeight = remember { mutableStateOf(0.dp) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background),
    ) {
        // Publish the measured overlay heights to the content.
        CompositionLocalProvider(
            localNeobankScreenHeaderHeight provides headerHeight.value,
            localNeobankScreenFooterHeight provides
                if (footer != null) footerHeight.value else 0.dp,
        ) {
            // Content is placed first, so the overlays drawn after it in this Box sit on top.
            content()
        }

        if (header != null) {
            // Full-width header overlay with a blur-variant fade behind the
            // header, which swallows gestures so they don't reach the content.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth(),
            ) {
                // matchParentSize so the fade follows the header's measured extent.
                ScreenEdgeFade(
                    edge = ScreenFadeEdge.Top,
                    variant = ScreenFadeVariant.Blur,
                    color = background,
                    modifier = Modifier.matchParentSize(),
                )
                // Keyed on density so the px-to-dp conversion always uses the current density,
                // e.g. 240 px at density 3 gives 80.dp.
                val onHeaderSizeChanged = remember(density) {
                    { size: IntSize -> headerHeight.value = with(density) { size.height.toDp() } }
                }
                // The padding is applied before onSizeChanged, so the published height covers the
                // status-bar inset plus the header but not the fade tail. The outer Box still
                // includes the tail, so the fade spans both.
                Box(
                    modifier = Modifier
                        // The fade tail extends below the header.
                        .padding(bottom = FadeTail)
                        .fillMaxWidth()
                        .swallowOverlayPointerInput()
                        .onSizeChanged(onHeaderSizeChanged)
                        // Keep the header below the status bar.
                        .statusBarsPadding(),
                ) {
                    header()
                }
            }
        }

        if (footer != null) {
            // ScreenFade applies only to the footer. The header always uses the Blur fade, and
            // None draws no footer fade at all.
            val fadeVariant = when (fade) {
                ScreenFade.None -> null
                ScreenFade.Scrim -> ScreenFadeVariant.Scrim
                ScreenFade.Blur -> ScreenFadeVariant.Blur
            }
            // Full-width footer overlay at the bottom of the screen.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
            ) {
                if (fadeVariant != null) {
                    // matchParentSize, not fillMaxSize: see the header fade above.
                    ScreenEdgeFade(
                        edge = ScreenFadeEdge.Bottom,
                        variant = fadeVariant,
                        color = background,
                        modifier = Modifier.matchParentSize(),
                    )
                }
                val onFooterSizeChanged = remember(density) {
                    { size: IntSize -> footerHeight.value = with(density) { size.height.toDp() } }
                }
                // As with the header, the published footer height includes the navigation-bars
                // inset but not the fade tail above it.
                Box(
                    modifier = Modifier
                        // The fade tail extends above the footer.
                        .padding(top = FadeTail)
                        .fillMaxWidth()
                        .swallowOverlayPointerInput()
                        .onSizeChanged(onFooterSizeChanged)
                        // Reserve the navigation-bars inset so the footer's
                        // content clears system chrome on edge-to-edge.
                        .navigationBarsPadding(),
                ) {
                    footer()
                }
            }
        }
    }
}

/**
 * Consumes every pointer event over a screen overlay so gestures cannot leak
 * through the overlay to the content behind it.
 */
@Suppress("ktlint:standard:function-naming")
private fun Modifier.swallowOverlayPointerInput(): Modifier =
    this.pointerInput(Unit) {
        // The loop ends only when the pointerInput coroutine is cancelled as the overlay leaves
        // composition. The Unit key means it never restarts.
        awaitPointerEventScope {
            while (true) {
                // Every change is consumed, including moves and releases, so later handlers in the
                // pass see it as already handled.
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }

/**
 * A vertical gradient of [color] for the given screen [edge], with one set of
 * stops per [variant]. The content-facing end of the gradient is transparent.
 */
@Composable
private fun ScreenEdgeFade(
    edge: ScreenFadeEdge,
    variant: ScreenFadeVariant,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The content-facing end is always alpha 0. Blur holds near-opaque (0.95) over 80% of its
    // height, while Scrim drops to 0.5 by 60%. Each Bottom set mirrors its Top set at 1 minus the
    // position.
    val stops = when (variant) {
        ScreenFadeVariant.Blur -> when (edge) {
            ScreenFadeEdge.Top -> arrayOf(
                0f to color.copy(alpha = 1f),
                0.8f to color.copy(alpha = 0.95f),
                1f to color.copy(alpha = 0f),
            )
            ScreenFadeEdge.Bottom -> arrayOf(
                0f to color.copy(alpha = 0f),
                0.2f to color.copy(alpha = 0.95f),
                1f to color.copy(alpha = 1f),
            )
        }
        ScreenFadeVariant.Scrim -> when (edge) {
            ScreenFadeEdge.Top -> arrayOf(
                0f to color.copy(alpha = 0.95f),
                0.6f to color.copy(alpha = 0.5f),
                1f to color.copy(alpha = 0f),
            )
            ScreenFadeEdge.Bottom -> arrayOf(
                0f to color.copy(alpha = 0f),
                0.4f to color.copy(alpha = 0.5f),
                1f to color.copy(alpha = 0.95f),
            )
        }
    }
    Box(
        modifier = modifier.background(Brush.verticalGradient(colorStops = *stops)),
    )
}
