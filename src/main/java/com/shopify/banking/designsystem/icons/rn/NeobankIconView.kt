package com.shopify.banking.designsystem.icons.rn

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView
import androidx.annotation.ColorInt
import com.facebook.react.uimanager.ThemedReactContext
import com.shopify.banking.designsystem.icons.NeobankIconMetrics
import com.shopify.banking.designsystem.icons.SoftwareIconRasterizer
import com.shopify.banking.designsystem.icons.generated.NeobankIconName
import kotlin.math.min

/**
 * Native view that rasterizes a Neobank icon looked up by its asset name.
 */
class NeobankIconView(context: ThemedReactContext) : ImageView(context) {
  /**
   * Null when no icon name matches; render then clears the image.
   */
  private var rasterizer: SoftwareIconRasterizer? = null

  init {
    // The bitmap is square, so FIT_CENTER centres it inside a non-square view.
    scaleType = ScaleType.FIT_CENTER
  }

  fun setIconName(value: String?) {
    // A null or unknown name leaves no rasterizer, so the view shows nothing rather than failing.
    val name = value?.let { ICONS_BY_NAME[it] }
    rasterizer = name
      ?.let { context.getDrawable(it.drawableRes)?.mutate() }
      ?.let(::SoftwareIconRasterizer)
    render()
  }

  fun setColor(@ColorInt value: Int?) {
    // SRC_IN keeps the icon's alpha shape and replaces its colour. A null value removes the tint
    // and restores the drawable's own colours.
    colorFilter = value?.let { PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN) }
    // Tint changes don't require re-rasterization.
  }

  override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
    super.onSizeChanged(w, h, oldW, oldH)
    val size = min(w, h)
    // Inset each edge by 2/36 of the smaller side.
    // For a 36x36 view this gives 2 px per edge, leaving a 32 px icon. For 100x72 it gives 4 px
    // per edge and a 64 px icon. The result is truncated, so a 20 px view gets 1 px.
    val padding = (size * NeobankIconMetrics.KEYLINE_INSET_FRACTION).toInt()
    setPadding(padding, padding, padding, padding)
    // A new size needs a new bitmap at the new side length.
    render()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    render()
  }

  private fun render() {
    // Only horizontal padding is subtracted; onSizeChanged always sets all four edges equal.
    // Before layout, or when padding eats the view, side is zero or less and the image is cleared.
    val side = min(width, height) - paddingLeft - paddingRight
    val img = rasterizer?.takeIf { side > 0 }?.rasterize(side, side)
    setImageBitmap(img)
  }

  private companion object {
    /**
     * Built once. If two entries shared an asset name, associateBy would keep the last.
     */
    val ICONS_BY_NAME: Map<String, NeobankIconName> = NeobankIconName.entries.associateBy { it.assetName }
  }
}
