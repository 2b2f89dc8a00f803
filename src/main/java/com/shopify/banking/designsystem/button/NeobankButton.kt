package com.shopify.banking.designsystem.button

import android.content.res.ColorStateList
import android.os.SystemClock
import android.widget.ProgressBar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.shopify.banking.designsystem.duxinteraction.DuxComponentType
import com.shopify.banking.designsystem.duxinteraction.DuxInteractionCoordinator
import com.shopify.banking.designsystem.icons.NeobankIcon
import com.shopify.banking.designsystem.icons.NeobankIconSize
import com.shopify.banking.designsystem.icons.generated.NeobankIconName
import com.shopify.banking.designsystem.internal.neobankInnerSheen
import com.shopify.banking.designsystem.internal.rememberMinVisiblePress
import com.shopify.banking.designsystem.theme.NeobankTheme
import com.shopify.banking.designsystem.tokens.NeobankShadow
import com.shopify.banking.designsystem.tokens.generated.NeobankColors
import kotlinx.coroutines.delay

/**
 * The DUX button, with loading and press feel baked in.
 *
 * Pick the [emphasis] by how much visual weight the action should carry; [size], [isDestructive]
 * and [buttonType] further refine the resolved style.
 *
 * Loading: while [isLoading] is true the label is hidden and a spinner overlays it. After the
 * loading state has lasted a while, a spinner + [loadingLabel] is shown instead, if a
 * non-empty [loadingLabel] is set.
 *
 * [trackingName] + [componentValue]: each click is reported to [DuxInteractionCoordinator]
 * with the [trackingName] (empty when unset) and the optional [componentValue].
 *
 * A11y: the content description comes from [NeobankButtonDefaults.accessibilityLabel] for
 * [accessibilityLabel] and [label], with [accessibilityHint] appended if present.
 *
 * By default the button fills its container width. A low-emphasis button stays hug-width.
 * Pass `fullWidth = false` to hug a button to its content width.
 */
@Composable
fun NeobankButton(
    label: String,
    emphasis: NeobankButtonEmphasis,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: NeobankIconName? = null,
    iconPosition: NeobankButtonIconPosition = NeobankButtonIconPosition.Leading,
    size: NeobankButtonSize = NeobankButtonSize.Regular,
    isCompact: Boolean = false,
    isDestructive: Boolean = false,
    buttonType: NeobankButtonType? = null,
    isDisabled: Boolean = false,
    isLoading: Boolean = false,
    loadingLabel: String? = null,
    accessibilityLabel: String? = null,
    accessibilityHint: String? = null,
    fullWidth: Boolean = true,
    trackingName: String? = null,
    componentValue: String? = null,
) {
    val interactionSource = remember { MutableInteractionSource() } // shared: drives both the visual + firing
    val pressed = rememberMinVisiblePress(interactionSource) // press persists a min duration so a quick tap still reads
    // Low emphasis never fills width, even when fullWidth is true.
    val fillsWidth = fullWidth && emphasis != NeobankButtonEmphasis.Low

    // The interaction is reported before onClick runs, so it is recorded even if onClick throws. A
    // null trackingName is reported as an empty string.
    val handleClick = {
        DuxInteractionCoordinator.reportInteraction(
            trackingName = trackingName ?: "",
            componentType = DuxComponentType.BUTTON,
            componentValue = componentValue,
        )
        onClick()
    }
    // clickable with enabled = false never invokes this, so disabled or loading buttons neither
    // report nor call onClick.
    val clickAction = rememberDebouncedOnClick(handleClick) // always defined; only reachable when enabled

    val resolvedState = when {
        // Disabled is checked first, so loading or disabled wins over a press that
        // rememberMinVisiblePress is still holding. A loading button always resolves to the
        // Disabled style.
        isDisabled || isLoading -> NeobankButtonInteractionState.Disabled
        pressed -> NeobankButtonInteractionState.Pressed
        else -> NeobankButtonInteractionState.Normal
    }
    // The style is resolved from the interaction state, so pressing, disabling or loading swaps
    // the whole token set, not just an overlay.
    val style = NeobankButtonDefaults.style(emphasis, size, isDestructive, buttonType, resolvedState)

    // Loading flip: once isLoading goes true, wait 2s, then switch to the spinner + loadingLabel.
    // Reset whenever isLoading changes.
    var showSlowLoading by remember { mutableStateOf(false) }
    // Keyed on isLoading, so each change cancels the running effect together with its pending
    // delay. A quick true→false→true flip therefore restarts the full wait rather than resuming
    // it.
    LaunchedEffect(isLoading) {
        // Cleared before the check so that leaving the loading state hides the slow-loading label
        // at once instead of leaving it set for the next load.
        showSlowLoading = false
        if (isLoading) {
            // A load that ends before 2000 ms never shows loadingLabel. For example, a 1.5 s
            // request shows only the spinner over the hidden label.
            delay(NeobankButtonDefaults.slowLoadingThresholdMillis)
            showSlowLoading = true
        }
    }

    val colors = NeobankTheme.colors
    // A style without a background or border resolves to transparent and a 0 dp width, so the
    // container chain needs no null checks.
    val visuals = buttonVisuals(style, colors) // every token-colored part, resolved once
    // The same color also tints the icons.
    val fgColor = style.foreground.get(colors) // spinner + text foreground
    // Token color, weight and alignment are overridden per button. LineHeightStyle Center with
    // Trim.None keeps the full line height above and below the text, so the padding alone sets the
    // vertical centering.
    val resolvedTextStyle = style.textStyle
        .get(NeobankTheme.textStyles)
        .copy(
            color = fgColor,
            fontWeight = style.fontWeight,
            textAlign = TextAlign.Center,
            lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
        )

    // One shape instance is shared by the shadow, clip, sheen and border so that their outlines
    // coincide.
    val cornerShape = RoundedCornerShape(style.cornerRadius)

    // Gestures are enabled only when the button is neither disabled nor loading.
    val container = modifier
        .neobankButtonContainer(
            backgroundColor = visuals.backgroundColor,
            borderColor = visuals.borderColor,
            borderWidth = visuals.borderWidth,
            buttonAlpha = visuals.buttonAlpha,
            minHeight = style.minHeight,
            shape = cornerShape,
            glow = if (style.highlightGlow) NeobankTheme.effectStyles.effectsHighlight.firstOrNull { !it.inset } else null,
            sheen = if (style.highlightGlow) NeobankTheme.effectStyles.effectsHighlight.firstOrNull { it.inset } else null,
            fillsWidth = fillsWidth,
            accessibilityLabel = NeobankButtonDefaults.accessibilityLabel(accessibilityLabel, label),
            accessibilityHint = accessibilityHint,
            interactionSource = interactionSource,
            enabled = !isDisabled && !isLoading, // disabled AND loading
            onClick = clickAction,
        )

    Box(
        modifier = container,
        contentAlignment = Alignment.Center,
    ) {
        NeobankButtonContent(
            label = label,
            icon = icon,
            iconPosition = iconPosition,
            loadingLabel = loadingLabel,
            isLoading = isLoading,
            showSlowLoading = showSlowLoading,
            foregroundAlpha = visuals.foregroundAlpha,
            horizontalPadding = style.horizontalPadding,
            verticalPadding = style.verticalPadding,
            foregroundColor = fgColor,
            textStyle = resolvedTextStyle,
            fillsWidth = fillsWidth,
        )
    }
}

/**
 * Returns a stable lambda that fires [onClick] through a [PressDebouncer], dropping rapid-fire
 * taps from double-tapping or smashing the button. The returned lambda is remembered (identity
 * stable while [onClick] is), so attaching it to [clickable] keeps the gesture graph stable
 * across recompositions.
 *
 * The button passes [SystemClock.uptimeMillis] as its single "now" so overlapping clicks resolve
 * against one clock.
 */
@Composable
private fun rememberDebouncedOnClick(onClick: () -> Unit): () -> Unit {
    // Remembered so the debouncer's state survives recomposition. Each button instance gets its
    // own, so taps on different buttons do not suppress each other.
    val debouncer = remember { PressDebouncer() }
    // uptimeMillis is monotonic and does not jump when the wall clock is changed, so debounce
    // intervals cannot be skewed by clock adjustments.
    return { debouncer.fire(SystemClock.uptimeMillis(), onClick) }
}

/**
 * Every token-colored part of a button resolved for the active theme, plus the resting opacities;
 * the full set [Modifier.neobankButtonContainer] / [NeobankButtonContent] consume.
 */
private class ButtonVisuals(
    val backgroundColor: Color,
    val borderColor: Color,
    val borderWidth: Dp,
    val buttonAlpha: Float,
    val foregroundAlpha: Float,
)

/** Resolves the style's background/border token colors for [colors]; transparent where the emphasis has none. */
private fun buttonVisuals(style: NeobankButtonStyle, colors: NeobankColors) = ButtonVisuals(
    backgroundColor = style.background?.get(colors) ?: Color.Transparent,
    borderColor = style.border?.color?.get(colors) ?: Color.Transparent,
    borderWidth = style.border?.width ?: 0.dp,
    buttonAlpha = style.buttonOpacity,
    foregroundAlpha = style.foregroundOpacity,
)

/**
 * The button container chain collapsed into one chainable [Modifier]: alpha, width, glow,
 * clipped fill, inner sheen, border, minimum height, the a11y label and the click handling.
 */
private fun Modifier.neobankButtonContainer(
    backgroundColor: Color,
    borderColor: Color,
    borderWidth: Dp,
    buttonAlpha: Float,
    minHeight: Dp?,
    shape: Shape,
    // Optional outer glow, or null when the style paints none.
    glow: NeobankShadow?,
    // Optional INNER sheen rim drawn ON the fill. Only set when this button paints a glow.
    sheen: NeobankShadow?,
    fillsWidth: Boolean,
    accessibilityLabel: String,
    accessibilityHint: String?,
    interactionSource: MutableInteractionSource,
    enabled: Boolean,
    onClick: () -> Unit,
): Modifier = this
    // Alpha pass — outermost layer.
    .alpha(buttonAlpha)
    .then(if (fillsWidth) Modifier.fillMaxWidth() else Modifier)
    // Glow: ambient and spot shadow both use the token color.
    .then(
        if (glow != null) Modifier.shadow(
            elevation = glow.blurRadius / 2, // elevation is half the blur radius
            shape = shape,
            clip = false,
            ambientColor = glow.color,
            spotColor = glow.color,
        ) else Modifier,
    )
    // Clip then background; the inner sheen is drawn ON the clipped fill.
    .clip(shape)
    .background(backgroundColor)
    .then(if (sheen != null) Modifier.neobankInnerSheen(shape, sheen) else Modifier)
    // Stroke after background so the border sits on top of the fill at the same shape.
    .border(borderWidth, borderColor, shape)
    .then(if (minHeight != null) Modifier.defaultMinSize(minHeight = minHeight) else Modifier)
    // A11y override: content description = accessibilityLabel (+ hint). The role and enabled
    // state are supplied by .clickable below.
    .semantics(mergeDescendants = false) {
        // An empty hint is treated like a null one, so no trailing ", " is added. Label "Pay" with
        // hint "Opens checkout" reads "Pay, Opens checkout".
        contentDescription = if (accessibilityHint.isNullOrEmpty()) {
            accessibilityLabel
        } else {
            "$accessibilityLabel, $accessibilityHint"
        }
    }
    // Gesture gate with the button role; `indication = null` means no ripple, so the style's
    // own treatment is the only press feedback.
    .clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        role = Role.Button,
        onClick = onClick,
    )

/**
 * Applies the foreground opacity and lays out the `[icon] label [icon]` row with the loading
 * override. The gap between items is the theme's `sp200` spacing.
 */
@Composable
private fun NeobankButtonContent(
    label: String,
    icon: NeobankIconName?,
    iconPosition: NeobankButtonIconPosition,
    loadingLabel: String?,
    isLoading: Boolean,
    showSlowLoading: Boolean,
    foregroundAlpha: Float,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    foregroundColor: Color,
    textStyle: TextStyle,
    fillsWidth: Boolean,
) {
    // Always the medium icon size, independent of the button's size or compact setting.
    val iconSize = NeobankIconSize.Medium.dp
    val horizontalGap = NeobankTheme.spacing.sp200

    // One row arrangement covers spaced gap + center justification.
    Row(
        modifier = Modifier
            // Explicitly clear everything below this node from the a11y tree: the parent supplies
            // the full label override (label/hint), so the raw children must not be exposed as
            // separate nodes.
            .clearAndSetSemantics { }
            // Opacity pass first...
            .alpha(foregroundAlpha)
            // ...then padding.
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        horizontalArrangement = Arrangement.spacedBy(horizontalGap, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading override branch (only when isLoading && showSlowLoading with a non-empty loadingLabel):
        if (isLoading && showSlowLoading && loadingLabel?.isNotEmpty() == true) {
            // Early return replaces the icons and the label slot entirely, so while this branch is
            // active the row is measured from the spinner and loadingLabel alone.
            NeobankButtonSpinner(color = foregroundColor)
            BasicText(text = loadingLabel, style = textStyle)
            return@Row
        }

        // Icons drop out while loading, so only the label slot remains beside the spinner. A
        // button with an icon can narrow when loading starts.
        if (icon != null && !isLoading && iconPosition == NeobankButtonIconPosition.Leading) {
            NeobankIcon(name = icon, size = iconSize, tint = foregroundColor)
        }

        // The label sits centered; while loading it fades to 0 and the spinner overlays
        // at matchParentSize so the button keeps its width.
        Box(
            modifier = if (fillsWidth) Modifier.weight(1f, fill = false) else Modifier,
            contentAlignment = Alignment.Center,
        ) {
            // The label stays composed at alpha 0 while loading, so it still reserves its measured
            // width and height and the button does not shrink when the spinner appears.
            BasicText(
                text = label,
                modifier = Modifier.alpha(if (isLoading) 0f else 1f),
                style = textStyle,
            )
            if (isLoading) {
                // matchParentSize does not count toward the Box's own measurement, so the spinner
                // never enlarges the label slot. The spinner's requiredSize ignores incoming
                // constraints, so a spinner larger than the slot is centered and overflows it
                // rather than being squeezed.
                Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
                    NeobankButtonSpinner(color = foregroundColor)
                }
            }
        }

        if (icon != null && !isLoading && iconPosition == NeobankButtonIconPosition.Trailing) {
            NeobankIcon(name = icon, size = iconSize, tint = foregroundColor)
        }
    }
}

/**
 * An indeterminate platform `ProgressBar` tinted with [color] and sized to
 * [NeobankButtonDefaults.loadingSpinnerSize]. Recolored on foreground change.
 */
@Composable
private fun NeobankButtonSpinner(
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Recomputed on every composition. The update block reapplies it because the factory runs only
    // once per view instance, so a later foreground change would otherwise never reach the
    // existing ProgressBar.
    val tint = ColorStateList.valueOf(color.toArgb())
    AndroidView(
        factory = { context ->
            ProgressBar(context).apply {
                isIndeterminate = true
                indeterminateTintList = tint
            }
        },
        update = { bar -> bar.indeterminateTintList = tint },
        modifier = modifier.requiredSize(NeobankButtonDefaults.loadingSpinnerSize),
    )
}
