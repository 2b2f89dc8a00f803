/*
 * Resolves icon button sizing and colors from enum inputs: sizeConfig turns a button size into a
 * surface diameter plus an icon size, and style turns emphasis, tone and interaction state into a
 * NeobankIconButtonStyle. Colors are given as property references into NeobankColors or as
 * NeobankColorToken values, not as resolved colors. style checks Disabled first, so a disabled
 * button looks the same for every emphasis and tone.
 */
package com.shopify.banking.designsystem.iconButton

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.shopify.banking.designsystem.icons.NeobankIconSize
import com.shopify.banking.designsystem.tokens.generated.NeobankColorToken
import com.shopify.banking.designsystem.tokens.generated.NeobankColors

/**
 * Default sizes and styles for icon buttons.
 */
object NeobankIconButtonDefaults {
  /** Determines the size of the circular surface and the icon it wraps. */
  data class SizeConfig(
    /** The diameter of the circular surface, in [Dp]. */
    val diameter: Dp,
    /** The icon size to use for this button, drawn from the shared [NeobankIconSize] scale. */
    val iconSize: NeobankIconSize,
  )

  /** The stroke width for strong (clearly visible) borders. */
  val strongBorderWidth: Dp = 0.5.dp

  /** The stroke width for subtle borders. */
  val subtleBorderWidth: Dp = 1.dp

  /** Returns the [SizeConfig] for a given [NeobankIconButtonSize]. */
  fun sizeConfig(size: NeobankIconButtonSize): SizeConfig = when (size) {
    // The when is an exhaustive expression over the three sizes, so adding a size to the enum
    // needs a new branch here or the file will not compile.
    NeobankIconButtonSize.Small -> SizeConfig(32.dp, NeobankIconSize.Small)
    NeobankIconButtonSize.Medium -> SizeConfig(44.dp, NeobankIconSize.Medium)
    // Large pairs a 56 dp surface with the Regular icon size, not with an icon size named Large.
    NeobankIconButtonSize.Large -> SizeConfig(56.dp, NeobankIconSize.Regular)
  }

  /** A specific set of styling required for a given [emphasis], [tone], and [state] combination. */
  fun style(
    emphasis: NeobankIconButtonEmphasis,
    tone: NeobankIconButtonTone,
    state: NeobankIconButtonInteractionState,
  ): NeobankIconButtonStyle {
    // Both borders are built on every call, including the disabled path, which uses only
    // subtleBorder.
    val subtleBorder = NeobankIconButtonBorder(NeobankColors::borderSubtle, subtleBorderWidth)
    val strongBorder = NeobankIconButtonBorder(NeobankColors::borderStrong, strongBorderWidth)

    // Disabled returns before tone is read, so a Critical disabled button gets the same
    // ContentDisabled icon as any other disabled button.
    if (state == NeobankIconButtonInteractionState.Disabled) {
      return NeobankIconButtonStyle(
        background = NeobankColors::surfaceElevatedStrong,
        border = subtleBorder,
        iconColor = NeobankColorToken.ContentDisabled,
        highlightGlow = false,
      )
    }

    val critical = tone == NeobankIconButtonTone.Critical
    val pressed = state == NeobankIconButtonInteractionState.Pressed
    // Tone changes only the icon color for Secondary, Tertiary and Ghost. Primary always uses the
    // inverse icon color and applies tone to its background instead.
    val contentColor = if (critical) NeobankColorToken.ContentCritical else NeobankColorToken.ContentPrimary

    return when (emphasis) {
      // Every pressed branch, across all four emphases, uses strongBorder and sets highlightGlow
      // to false.
      NeobankIconButtonEmphasis.Primary -> if (pressed) {
        NeobankIconButtonStyle(
          background = if (critical) NeobankColors::surfaceCritical else NeobankColors::surfaceHighlightActive,
          border = strongBorder,
          iconColor = NeobankColorToken.ContentInversePrimary,
          highlightGlow = false,
        )
      } else {
        // This is the only combination that sets highlightGlow to true: Primary, not pressed, with
        // either tone.
        NeobankIconButtonStyle(
          background = if (critical) NeobankColors::surfaceCritical else NeobankColors::surfaceHighlight,
          border = null,
          iconColor = NeobankColorToken.ContentInversePrimary,
          highlightGlow = true,
        )
      }

      NeobankIconButtonEmphasis.Secondary -> if (pressed) {
        NeobankIconButtonStyle(
          background = NeobankColors::surfaceSunken,
          border = strongBorder,
          iconColor = contentColor,
          highlightGlow = false,
        )
      } else {
        NeobankIconButtonStyle(
          background = NeobankColors::surfaceElevatedStrong,
          border = subtleBorder,
          iconColor = contentColor,
          highlightGlow = false,
        )
      }

      // Pressed Tertiary and pressed Ghost produce the same style as pressed Secondary: sunken
      // surface, strong border and the tone-based icon color.
      NeobankIconButtonEmphasis.Tertiary -> if (pressed) {
        NeobankIconButtonStyle(
          background = NeobankColors::surfaceSunken,
          border = strongBorder,
          iconColor = contentColor,
          highlightGlow = false,
        )
      } else {
        NeobankIconButtonStyle(
          background = NeobankColors::surfaceSunken,
          border = null,
          iconColor = contentColor,
          highlightGlow = false,
        )
      }

      NeobankIconButtonEmphasis.Ghost -> if (pressed) {
        NeobankIconButtonStyle(
          background = NeobankColors::surfaceSunken,
          border = strongBorder,
          iconColor = contentColor,
          highlightGlow = false,
        )
      } else {
        // A null background and a null border mean Ghost draws no surface and no stroke while at
        // rest.
        NeobankIconButtonStyle(
          background = null,
          border = null,
          iconColor = contentColor,
          highlightGlow = false,
        )
      }
    }
  }
}
