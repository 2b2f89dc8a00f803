/*
 * Maps a button's emphasis, size, destructive flag, low-emphasis type and interaction state to a
 * NeobankButtonStyle value, and also holds shared timing and dimension constants. style dispatches
 * on emphasis to one private table function per row. Each of those builds a base style for the
 * normal state, then copies it with a few overrides for pressed and disabled. Size-dependent
 * metrics come from sizeConfig, which reads the shared generated size tokens, and only the high,
 * medium and tertiary rows use it. Colors and text styles are stored as property references into
 * the token objects, not resolved values, so whoever reads the style resolves them.
 */
package com.shopify.banking.designsystem.button

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.shopify.banking.designsystem.tokens.generated.NeobankBorderRadii
import com.shopify.banking.designsystem.tokens.generated.NeobankButtonSizeConfig
import com.shopify.banking.designsystem.tokens.generated.NeobankButtonSizes
import com.shopify.banking.designsystem.tokens.generated.NeobankColors
import com.shopify.banking.designsystem.tokens.generated.NeobankSpacing
import com.shopify.banking.designsystem.tokens.generated.NeobankTextStyles

/**
 * Pure style-table lookup for buttons. Given the API axes and interaction state, returns the
 * visual recipe to apply. Not a Compose component — just a function from (axes, state) to data.
 */
internal object NeobankButtonDefaults {
  // Delay in milliseconds before loading feedback activates.
  const val slowLoadingThresholdMillis: Long = 2_000L

  // Press events within this many milliseconds are debounced.
  const val pressDebounceWaitMillis: Long = 750L

  // Size of the loading spinner shown inside a button.
  val loadingSpinnerSize: Dp = 16.dp

  // Border width shared by every bordered button style and state.
  val borderWidth: Dp = 1.dp

  /**
   * Picks one of the three shared token configs per size, and highStyle, mediumStyle and
   * tertiaryStyle copy its minHeight, paddings and textStyle into their base styles. The when has
   * no else branch, so each size value has an explicit row.
   */
  fun sizeConfig(
    size: NeobankButtonSize,
  ): NeobankButtonSizeConfig =
    when (size) {
      NeobankButtonSize.Large -> NeobankButtonSizes.shared.large
      NeobankButtonSize.Regular -> NeobankButtonSizes.shared.regular
      NeobankButtonSize.Small -> NeobankButtonSizes.shared.small
    }

  /**
   * size is passed on only for High, Medium and Tertiary, and type is checked only for Low. For
   * example, Low with size Large, destructive true, type null and Pressed goes to plainStyle,
   * giving a contentCritical foreground with buttonOpacity 0.4 and no size-based metrics.
   */
  fun style(
    emphasis: NeobankButtonEmphasis,
    size: NeobankButtonSize,
    destructive: Boolean,
    type: NeobankButtonType?,
    state: NeobankButtonInteractionState,
  ): NeobankButtonStyle {
    return when (emphasis) {
      NeobankButtonEmphasis.High -> highStyle(size, destructive, state)
      NeobankButtonEmphasis.Medium -> mediumStyle(size, destructive, state)
      NeobankButtonEmphasis.Tertiary -> tertiaryStyle(size, destructive, state)
      NeobankButtonEmphasis.Low -> if (type == NeobankButtonType.Pill) {
        // Pill has its own table.
        pillStyle(destructive, state)
      } else {
        // Every other low-emphasis type shares the empty-surface row of the table.
        plainStyle(destructive, state)
      }
    }
  }

  /**
   * Resolves the accessibility label for a button: [accessibilityLabelOverride] when it is
   * non-empty, otherwise [label].
   */
  fun accessibilityLabel(
    accessibilityLabelOverride: String?,
    label: String,
  ): String {
    // Null and an empty string both fall back to label, but a whitespace-only override such as " "
    // is non-empty and is returned unchanged.
    return if (!accessibilityLabelOverride.isNullOrEmpty()) {
      // The isNullOrEmpty check smart-casts the override to a non-null String here, so no null
      // assertion is needed.
      accessibilityLabelOverride
    } else {
      label
    }
  }

  /**
   * destructive only chooses between the critical and highlight surface families, and it applies
   * in the normal and pressed states. The inverse foreground stays in both of those states.
   */
  private fun highStyle(
    size: NeobankButtonSize,
    destructive: Boolean,
    state: NeobankButtonInteractionState,
  ): NeobankButtonStyle {
    val sizeConfig = sizeConfig(size)
    val baseBackground = if (destructive) {
      NeobankColors::surfaceCritical
    } else {
      NeobankColors::surfaceHighlight
    }

    // Each state is a copy of this base, so fields not overridden below, such as corner radius and
    // padding, stay the same in every state.
    val base = NeobankButtonStyle(
      background = baseBackground,
      foreground = NeobankColors::contentInversePrimary,
      border = null,
      cornerRadius = NeobankBorderRadii.shared.roundedFull,
      minHeight = sizeConfig.minHeight,
      horizontalPadding = sizeConfig.horizontalPadding,
      verticalPadding = sizeConfig.verticalPadding,
      textStyle = sizeConfig.textStyle,
      fontWeight = FontWeight.Medium,
      highlightGlow = true,
      buttonOpacity = 1f,
      foregroundOpacity = 1f,
    )

    return when (state) {
      NeobankButtonInteractionState.Normal -> base
      // Only the pressed and disabled copies clear highlightGlow, so the glow shows only in the
      // normal state of high emphasis.
      NeobankButtonInteractionState.Pressed -> {
        base.copy(
          background = if (destructive) {
            NeobankColors::surfaceCriticalActive
          } else {
            NeobankColors::surfaceHighlightActive
          },
          border = NeobankButtonBorder(NeobankColors::borderStrong, borderWidth),
          highlightGlow = false,
        )
      }
      // Background, foreground and border are all replaced here, so a disabled high button looks
      // the same whether or not it is destructive.
      NeobankButtonInteractionState.Disabled -> {
        base.copy(
          background = NeobankColors::surfaceElevated,
          foreground = NeobankColors::contentDisabled,
          border = NeobankButtonBorder(NeobankColors::borderDefault, borderWidth),
          highlightGlow = false,
        )
      }
    }
  }

  /**
   * This row has a subtle border even at rest, and the pressed and disabled copies only swap its
   * color. Each copy keeps the same borderWidth.
   */
  private fun mediumStyle(
    size: NeobankButtonSize,
    destructive: Boolean,
    state: NeobankButtonInteractionState,
  ): NeobankButtonStyle {
    val sizeConfig = sizeConfig(size)
    val baseForeground = if (destructive) {
      NeobankColors::contentCritical
    } else {
      NeobankColors::contentPrimary
    }

    val base = NeobankButtonStyle(
      background = NeobankColors::surfaceElevatedStrong,
      foreground = baseForeground,
      border = NeobankButtonBorder(NeobankColors::borderSubtle, borderWidth),
      cornerRadius = NeobankBorderRadii.shared.roundedFull,
      minHeight = sizeConfig.minHeight,
      horizontalPadding = sizeConfig.horizontalPadding,
      verticalPadding = sizeConfig.verticalPadding,
      textStyle = sizeConfig.textStyle,
      fontWeight = FontWeight.Medium,
      highlightGlow = false,
      buttonOpacity = 1f,
      foregroundOpacity = 1f,
    )

    return when (state) {
      NeobankButtonInteractionState.Normal -> base
      // Pressed keeps the base foreground, so a destructive medium button keeps critical text
      // while it is pressed.
      NeobankButtonInteractionState.Pressed -> {
        base.copy(
          background = NeobankColors::surfaceSunken,
          border = NeobankButtonBorder(NeobankColors::borderStrong, borderWidth),
        )
      }
      // The disabled foreground replaces the destructive color, so destructive makes no visible
      // difference in this state.
      NeobankButtonInteractionState.Disabled -> {
        base.copy(
          background = NeobankColors::surfaceElevated,
          foreground = NeobankColors::contentDisabled,
          border = NeobankButtonBorder(NeobankColors::borderDefault, borderWidth),
        )
      }
    }
  }

  /**
   * The base is borderless on the sunken surface, which is the same surface the medium row uses
   * only when pressed.
   */
  private fun tertiaryStyle(
    size: NeobankButtonSize,
    destructive: Boolean,
    state: NeobankButtonInteractionState,
  ): NeobankButtonStyle {
    val sizeConfig = sizeConfig(size)
    val baseForeground = if (destructive) {
      NeobankColors::contentCritical
    } else {
      NeobankColors::contentPrimary
    }

    val base = NeobankButtonStyle(
      background = NeobankColors::surfaceSunken,
      foreground = baseForeground,
      border = null,
      cornerRadius = NeobankBorderRadii.shared.roundedFull,
      minHeight = sizeConfig.minHeight,
      horizontalPadding = sizeConfig.horizontalPadding,
      verticalPadding = sizeConfig.verticalPadding,
      textStyle = sizeConfig.textStyle,
      fontWeight = FontWeight.Medium,
      highlightGlow = false,
      buttonOpacity = 1f,
      foregroundOpacity = 1f,
    )

    return when (state) {
      NeobankButtonInteractionState.Normal -> base
      // Only a strong border is added here and the background stays sunken, so the border alone
      // marks the press.
      NeobankButtonInteractionState.Pressed -> {
        base.copy(
          border = NeobankButtonBorder(NeobankColors::borderStrong, borderWidth),
        )
      }
      // Disabled adds a default border and an elevated background, which matches the disabled high
      // and medium rows apart from glow.
      NeobankButtonInteractionState.Disabled -> {
        base.copy(
          background = NeobankColors::surfaceElevated,
          foreground = NeobankColors::contentDisabled,
          border = NeobankButtonBorder(NeobankColors::borderDefault, borderWidth),
        )
      }
    }
  }

  /**
   * Text-like row: zero corner radius, zero padding, null minHeight and the body text style. These
   * values are fixed, so they do not vary with button size.
   */
  private fun plainStyle(
    destructive: Boolean,
    state: NeobankButtonInteractionState,
  ): NeobankButtonStyle {
    val baseForeground = if (destructive) {
      NeobankColors::contentCritical
    } else {
      NeobankColors::contentHighlight
    }

    val base = NeobankButtonStyle(
      background = null,
      foreground = baseForeground,
      border = null,
      cornerRadius = 0.dp,
      minHeight = null,
      horizontalPadding = 0.dp,
      verticalPadding = 0.dp,
      textStyle = NeobankTextStyles::body,
      fontWeight = FontWeight.Normal,
      highlightGlow = false,
      buttonOpacity = 1f,
      foregroundOpacity = 1f,
    )

    return when (state) {
      NeobankButtonInteractionState.Normal -> base
      // The background is null here, so the 0.4 button opacity is the only change from the
      // normal plain style.
      NeobankButtonInteractionState.Pressed -> {
        base.copy(
          buttonOpacity = 0.4f,
        )
      }
      // Opacity stays at 1 here, so disabled plain buttons are set apart only by the disabled
      // foreground color, not by dimming.
      NeobankButtonInteractionState.Disabled -> {
        base.copy(
          foreground = NeobankColors::contentDisabled,
        )
      }
    }
  }

  /**
   * Padding comes from fixed spacing tokens, sp300 horizontal and sp200 vertical, and there is no
   * minHeight, so pills do not change with button size.
   */
  private fun pillStyle(
    destructive: Boolean,
    state: NeobankButtonInteractionState,
  ): NeobankButtonStyle {
    val baseForeground = if (destructive) {
      NeobankColors::contentCritical
    } else {
      NeobankColors::contentPrimary
    }

    val base = NeobankButtonStyle(
      background = NeobankColors::surfaceElevatedStrong,
      foreground = baseForeground,
      border = null,
      cornerRadius = NeobankBorderRadii.shared.roundedFull,
      minHeight = null,
      horizontalPadding = NeobankSpacing.shared.sp300,
      verticalPadding = NeobankSpacing.shared.sp200,
      textStyle = NeobankTextStyles::body,
      fontWeight = FontWeight.Normal,
      highlightGlow = false,
      buttonOpacity = 1f,
      foregroundOpacity = 1f,
    )

    return when (state) {
      NeobankButtonInteractionState.Normal -> base
      // Only the foreground is dimmed to 0.4 while the background stays fully opaque. The plain
      // row does the reverse and dims the whole button.
      NeobankButtonInteractionState.Pressed -> {
        base.copy(
          foregroundOpacity = 0.4f,
        )
      }
      // No border is added when disabled, unlike the high, medium and tertiary rows. The surface
      // moves from elevatedStrong to sunken instead.
      NeobankButtonInteractionState.Disabled -> {
        base.copy(
          background = NeobankColors::surfaceSunken,
          foreground = NeobankColors::contentDisabled,
        )
      }
    }
  }
}
