/*
 * Maps the Decimal scalar to kotlin.String, so values like apyRate arrive as text, not numbers.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.CustomScalarType

public class Decimal {
  public companion object {
    public val type: CustomScalarType = CustomScalarType(
      name = "Decimal",
      className = "kotlin.String"
    )
  }
}
