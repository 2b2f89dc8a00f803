/*
 * Bridges React Native props into a Compose-drawn button hosted in a native view. Each setter
 * parses its raw value, returns early if nothing changed, writes a Compose state field, and calls
 * requestLayout for props that can change the button's size. Content reads those states to draw
 * the button and uses LaunchedEffect to schedule a host measurement after size-related changes.
 * measureMode combines fullWidth and emphasis to choose the sizing mode. A tap travels from the
 * button's onClick through emitPress to a PressEvent built from the surface and view ids.
 */
package com.shopify.banking.designsystem.button.rn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.facebook.react.uimanager.ThemedReactContext
import com.shopify.banking.designsystem.button.NeobankButton
import com.shopify.banking.designsystem.button.NeobankButtonDefaults
import com.shopify.banking.designsystem.button.NeobankButtonEmphasis
import com.shopify.banking.designsystem.button.NeobankButtonIconPosition
import com.shopify.banking.designsystem.button.NeobankButtonSize
import com.shopify.banking.designsystem.button.NeobankButtonType
import com.shopify.banking.designsystem.fabric.rn.ComposeHostMeasureMode
import com.shopify.banking.designsystem.fabric.rn.ComposeHostView
import com.shopify.banking.designsystem.icons.generated.NeobankIconName
import com.shopify.banking.designsystem.theme.NeobankTheme
import kotlinx.coroutines.delay

/**
 * RN wrapper for [NeobankButton]. Parses the string props, emits the
 * press event, and mirrors RN's layout intent into the Compose frame:
 *
 * - `fullWidth = true` (default) → [ComposeHostMeasureMode.FillWidth],
 *   so hosted Compose content fills the constrained width.
 * - `fullWidth = false` → [ComposeHostMeasureMode.Hug]; the button
 *   sizes to its content.
 * - Low-emphasis buttons always hug their label.
 */
public class NeobankButtonView(
  context: ThemedReactContext,
) : ComposeHostView(context) {

  /**
   * Every prop is held in Compose snapshot state, so a setter's write recomposes Content; these
   * initial values apply until React Native sends the prop.
   */
  private var labelState: String by mutableStateOf("")
  private var iconState: NeobankIconName? by mutableStateOf(null)
  private var iconPositionState: NeobankButtonIconPosition by mutableStateOf(
    NeobankButtonIconPosition.Leading,
  )
  private var emphasisState: NeobankButtonEmphasis by mutableStateOf(
    NeobankButtonEmphasis.High,
  )
  private var sizeState: NeobankButtonSize by mutableStateOf(NeobankButtonSize.Regular)
  private var fullWidthState: Boolean by mutableStateOf(true)
  private var typeState: NeobankButtonType? by mutableStateOf(null)
  private var destructiveState: Boolean by mutableStateOf(false)
  private var disabledState: Boolean by mutableStateOf(false)
  private var loadingState: Boolean by mutableStateOf(false)
  private var loadingTextState: String? by mutableStateOf(null)
  private var accessibilityLabelState: String? by mutableStateOf(null)
  private var accessibilityHintState: String? by mutableStateOf(null)
  private var trackingNameState: String? by mutableStateOf(null)
  private var componentValueState: String? by mutableStateOf(null)

  /**
   * Width semantics follow RN's `fullWidth` API directly.
   *
   * Low-emphasis buttons always hug their label; other full-width
   * buttons fill the constrained RN parent width.
   */
  override fun measureMode(): ComposeHostMeasureMode {
    // Example: fullWidth true with emphasis "medium" gives FillWidth, but the same fullWidth with
    // emphasis "low" gives Hug.
    return if (fullWidthState && emphasisState != NeobankButtonEmphasis.Low) {
      ComposeHostMeasureMode.FillWidth
    } else {
      ComposeHostMeasureMode.Hug
    }
  }

  @Composable
  override fun Content() {
    NeobankTheme {
      NeobankButton(
        label = labelState,
        emphasis = emphasisState,
        onClick = { emitPress() },
        icon = iconState,
        iconPosition = iconPositionState,
        size = sizeState,
        isDestructive = destructiveState,
        buttonType = typeState,
        isDisabled = disabledState,
        isLoading = loadingState,
        loadingLabel = loadingTextState,
        accessibilityLabel = accessibilityLabelState,
        accessibilityHint = accessibilityHintState,
        fullWidth = fullWidthState,
        trackingName = trackingNameState,
        componentValue = componentValueState,
      )
    }

    // Any change to one of these keys restarts the effect and schedules a measure. States left
    // out, such as disabled, destructive or icon position, do not trigger a re-measure here.
    LaunchedEffect(
      labelState, iconState, emphasisState, sizeState, fullWidthState,
      typeState, loadingState, loadingTextState,
    ) {
      scheduleMeasure()
    }

    // Re-measure a second time 2 seconds after loading starts.
    LaunchedEffect(loadingState) {
      // If loading turns false before the delay ends, the key change cancels this coroutine, so
      // the delayed measure never runs. The delay length comes from NeobankButtonDefaults, not
      // from this class.
      if (loadingState) {
        delay(NeobankButtonDefaults.slowLoadingThresholdMillis)
        scheduleMeasure()
      }
    }
  }

  // --- Prop setters -------------------------------------------------------

  public fun setLabel(value: String?) {
    // A null label becomes the empty string; an equal value returns before any state write or
    // layout request.
    val newValue = value ?: ""
    if (newValue == labelState) return
    labelState = newValue
    requestLayout()
  }

  public fun setIcon(value: String?) {
    // An empty or unrecognised name parses to null, so it clears the current icon instead of
    // keeping it.
    val name = parseIcon(value)
    if (name == iconState) return
    iconState = name
    requestLayout()
  }

  public fun setIconPosition(value: String?) {
    val position = parseIconPosition(value)
    if (position == iconPositionState) return
    // No requestLayout here, so a position change only recomposes the button.
    iconPositionState = position
  }

  public fun setEmphasis(value: String?) {
    val emphasis = parseEmphasis(value)
    if (emphasis == emphasisState) return
    // Emphasis feeds measureMode, so a change can switch between FillWidth and Hug; that is why
    // layout is requested.
    emphasisState = emphasis
    requestLayout()
  }

  public fun setSize(value: String?) {
    val size = parseSize(value)
    if (size == sizeState) return
    sizeState = size
    requestLayout()
  }

  public fun setFullWidth(value: Boolean) {
    if (value == fullWidthState) return
    fullWidthState = value
    requestLayout()
  }

  public fun setType(value: String?) {
    val type = parseType(value)
    if (type == typeState) return
    typeState = type
    requestLayout()
  }

  public fun setIsDestructive(value: Boolean) {
    if (value == destructiveState) return
    // Destructive, disabled, accessibility, tracking and component-value changes only recompose
    // and never request layout.
    destructiveState = value
  }

  public fun setIsDisabled(value: Boolean) {
    if (value == disabledState) return
    disabledState = value
  }

  public fun setIsLoading(value: Boolean) {
    if (value == loadingState) return
    loadingState = value
    requestLayout()
  }

  public fun setLoadingText(value: String?) {
    // Turning an empty string into null lets "" and a missing prop compare equal, and
    // NeobankButton receives null for both.
    val nonEmpty = value?.takeIf { it.isNotEmpty() }
    if (nonEmpty == loadingTextState) return
    loadingTextState = nonEmpty
    requestLayout()
  }

  public fun setAccessibilityLabel(value: String?) {
    val nonEmpty = value?.takeIf { it.isNotEmpty() }
    if (nonEmpty == accessibilityLabelState) return
    accessibilityLabelState = nonEmpty
  }

  public fun setAccessibilityHint(value: String?) {
    val nonEmpty = value?.takeIf { it.isNotEmpty() }
    if (nonEmpty == accessibilityHintState) return
    accessibilityHintState = nonEmpty
  }

  public fun setTrackingName(value: String?) {
    val nonEmpty = value?.takeIf { it.isNotEmpty() }
    if (nonEmpty == trackingNameState) return
    trackingNameState = nonEmpty
  }

  public fun setComponentValue(value: String?) {
    val nonEmpty = value?.takeIf { it.isNotEmpty() }
    if (nonEmpty == componentValueState) return
    componentValueState = nonEmpty
  }

  private fun emitPress() {
    // emit supplies the surface id and view id, and this lambda builds the press event from them.
    emit { surfaceId, viewId -> PressEvent(surfaceId, viewId) }
  }

  // --- Parsers ------------------------------------------------------------

  private fun parseIcon(raw: String?): NeobankIconName? {
    if (raw.isNullOrEmpty()) return null
    // The match is an exact, case-sensitive comparison with assetName, and the first matching
    // entry wins.
    return NeobankIconName.entries.firstOrNull { it.assetName == raw }
  }

  /**
   * Any value other than exactly "trailing", including null, falls back to Leading.
   */
  private fun parseIconPosition(raw: String?): NeobankButtonIconPosition =
    if (raw == "trailing") NeobankButtonIconPosition.Trailing else NeobankButtonIconPosition.Leading

  /**
   * Matching is case-sensitive, so "Medium" or null both fall through to High.
   */
  private fun parseEmphasis(raw: String?): NeobankButtonEmphasis = when (raw) {
    "medium" -> NeobankButtonEmphasis.Medium
    "low" -> NeobankButtonEmphasis.Low
    "tertiary" -> NeobankButtonEmphasis.Tertiary
    else -> NeobankButtonEmphasis.High
  }

  private fun parseSize(raw: String?): NeobankButtonSize = when (raw) {
    "large" -> NeobankButtonSize.Large
    "small" -> NeobankButtonSize.Small
    else -> NeobankButtonSize.Regular
  }

  /**
   * Unlike the other parsers, an unknown value gives null, so the choice of buttonType is left to
   * NeobankButton.
   */
  private fun parseType(raw: String?): NeobankButtonType? = when (raw) {
    "pill" -> NeobankButtonType.Pill
    "plain" -> NeobankButtonType.Plain
    else -> null
  }

}
