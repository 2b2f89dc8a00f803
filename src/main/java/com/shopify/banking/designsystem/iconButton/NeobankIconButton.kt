/*
 * Draws a circular, icon-only button. It derives an interaction state from the disabled flag and
 * the press flag, then looks up style and size from NeobankIconButtonDefaults and resolves them
 * against the theme's colors and highlight effects. A private modifier chain applies these values
 * in a fixed order: glow shadow, outside border ring, circle clip, background, inner sheen, then
 * click handling. One remembered interaction source feeds both the press flag and clickable, so
 * the press state follows real touches.
 */
package com.shopify.banking.designsystem.iconButton

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.shopify.banking.designsystem.icons.NeobankIcon
import com.shopify.banking.designsystem.icons.generated.NeobankIconName
import com.shopify.banking.designsystem.internal.neobankInnerSheen
import com.shopify.banking.designsystem.internal.rememberMinVisiblePress
import com.shopify.banking.designsystem.theme.NeobankTheme
import com.shopify.banking.designsystem.tokens.NeobankShadow

/**
 * Compact circular icon-only button. `contentDescription` is a required parameter so
 * screen readers get a meaningful name. S/M/L.
 */
@Composable
fun NeobankIconButton(
    icon: NeobankIconName,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: NeobankIconButtonSize = NeobankIconButtonSize.Medium,
    emphasis: NeobankIconButtonEmphasis = NeobankIconButtonEmphasis.Tertiary,
    tone: NeobankIconButtonTone = NeobankIconButtonTone.Default,
    disabled: Boolean = false,
) {
    // Remembered so the same source survives recomposition and is shared with clickable below; a
    // fresh one per pass would lose press events.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = rememberMinVisiblePress(interactionSource)
    val enabled = !disabled

    // Branch order gives disabled priority, so a disabled button never renders Pressed.
    val state = when {
        disabled -> NeobankIconButtonInteractionState.Disabled
        pressed -> NeobankIconButtonInteractionState.Pressed
        else -> NeobankIconButtonInteractionState.Normal
    }
    val style = NeobankIconButtonDefaults.style(emphasis, tone, state)
    val sizeConfig = NeobankIconButtonDefaults.sizeConfig(size)
    val colors = NeobankTheme.colors

    // A null background or border in the style becomes transparent with width 0.dp, and a width of
    // 0.dp makes the ring drawing below do nothing.
    val backgroundColor = style.background?.invoke(colors) ?: Color.Transparent
    val borderColor = style.border?.color?.invoke(colors) ?: Color.Transparent
    val borderWidth = style.border?.width ?: 0.dp
    val highlight = NeobankTheme.effectStyles.effectsHighlight
    // The first non-inset highlight effect becomes the outer glow and the first inset one becomes
    // the inner sheen; if either is missing, that layer is null and skipped.
    val outerGlow = if (style.highlightGlow) highlight.firstOrNull { !it.inset } else null
    val innerSheen = if (style.highlightGlow) highlight.firstOrNull { it.inset } else null

    Box(
        modifier = modifier
            .size(sizeConfig.diameter)
            .neobankIconButtonContainer(
                backgroundColor = backgroundColor,
                borderColor = borderColor,
                borderWidth = borderWidth,
                glow = outerGlow,
                sheen = innerSheen,
                interactionSource = interactionSource,
                enabled = enabled,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                // `this.` is required because the parameter of the same name shadows the semantics
                // property inside this lambda.
                this.contentDescription = contentDescription
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        NeobankIcon(
            name = icon,
            size = sizeConfig.iconSize,
            tint = style.iconColor,
            // The button itself carries the accessibility label.
            accessible = false,
        )
    }
}

/**
 * Shadow elevation is half the glow's blur radius, for example 8.dp blur gives 4.dp elevation; the
 * shadow comes before the clip and uses clip = false, so it extends outside the circle.
 */
private fun Modifier.neobankIconButtonContainer(
    backgroundColor: Color,
    borderColor: Color,
    borderWidth: Dp,
    glow: NeobankShadow?,
    sheen: NeobankShadow?,
    interactionSource: MutableInteractionSource,
    enabled: Boolean,
    onClick: () -> Unit,
): Modifier = this
    .then(
        if (glow != null) Modifier.shadow(
            elevation = glow.blurRadius / 2,
            shape = CircleShape,
            clip = false,
            ambientColor = glow.color,
            spotColor = glow.color,
        ) else Modifier,
    )
    // Border is painted as a ring just outside the circle: the stroke is centered at
    // radius = min(w,h)/2 + width/2, and `drawBehind` sits before the clip, so it is
    // not clipped away. No-ops when borderWidth == 0 (e.g. Tertiary).
    .drawBehind {
        // Example: a 40px box with a 2px border gives a stroke radius of 20 + 1 = 21px, so the
        // ring covers 20–22px, just outside the filled circle.
        if (borderWidth > 0.dp) {
            val stroke = borderWidth.toPx()
            drawCircle(
                color = borderColor,
                radius = size.minDimension / 2f + stroke / 2f,
                style = Stroke(width = stroke),
            )
        }
    }
    .clip(CircleShape)
    .background(backgroundColor)
    .then(
        // Inner-sheen inset shadow, clipped to CircleShape — see `neobankInnerSheen`.
        if (sheen != null) Modifier.neobankInnerSheen(CircleShape, sheen) else Modifier,
    )
    .clickable(
        interactionSource = interactionSource,
        // null indication: no default ripple — press feedback comes from the
        // style's pressed state instead.
        indication = null,
        enabled = enabled,
        role = Role.Button,
        onClick = onClick,
    )
