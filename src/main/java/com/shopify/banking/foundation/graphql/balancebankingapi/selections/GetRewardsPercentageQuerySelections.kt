/*
 * Describes the response shape of a rewards percentage query: __root selects one non-null
 * rewardsPercentage object whose sub-selection holds non-null regular and highest values, both
 * typed as the Decimal scalar.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.selections

import com.apollographql.apollo.api.CompiledField
import com.apollographql.apollo.api.CompiledSelection
import com.apollographql.apollo.api.notNull
import com.shopify.banking.foundation.graphql.balancebankingapi.type.Decimal
import com.shopify.banking.foundation.graphql.balancebankingapi.type.RewardsPercentage

@Suppress(
  "RedundantVisibilityModifier",
  "UNUSED_PARAMETER",
  "ConstPropertyName",
)
public object GetRewardsPercentageQuerySelections {
  /**
   * Must stay above __root, which reads it during object initialization.
   */
  private val __rewardsPercentage: List<CompiledSelection> = listOf(
    CompiledField.Builder(
      name = "regular",
      type = Decimal.type.notNull()
    ).build(),
    CompiledField.Builder(
      name = "highest",
      type = Decimal.type.notNull()
    ).build()
  )

  public val __root: List<CompiledSelection> = listOf(
    CompiledField.Builder(
      name = "rewardsPercentage",
      type = RewardsPercentage.type.notNull()
    ).selections(
      selections = __rewardsPercentage
    ).build()
  )
}
