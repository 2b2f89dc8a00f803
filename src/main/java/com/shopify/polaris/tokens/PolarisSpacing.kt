package com.shopify.polaris.tokens

import androidx.annotation.DimenRes
import androidx.annotation.IntRange
import com.shopify.reactnativepolaris.R

/**
 * Each value carries both the dimension resource (for padding/margin) and the
 * raw [intValue], for call sites that can't easily consume a dimen.
 */
enum class PolarisSpacing(@DimenRes val dimenRes: Int, @IntRange(from = 0) val intValue: Int) {
  /**
   * intValue is four times the token number divided by 100. S050 gives 2, S300 gives 12 and S1000
   * gives 40. It is never negative.
   */
  S0(R.dimen.sp_polaris_0, 0),
  S050(R.dimen.sp_polaris_050, 2),
  S100(R.dimen.sp_polaris_100, 4),
  S200(R.dimen.sp_polaris_200, 8),
  S300(R.dimen.sp_polaris_300, 12),
  S400(R.dimen.sp_polaris_400, 16),
  S600(R.dimen.sp_polaris_600, 24),
  S800(R.dimen.sp_polaris_800, 32),
  S1000(R.dimen.sp_polaris_1000, 40),
}
