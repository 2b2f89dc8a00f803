/*
 * Maps the Date scalar to kotlin.String, so dates stay text, not parsed objects.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.CustomScalarType

public class Date {
  public companion object {
    public val type: CustomScalarType = CustomScalarType(
      name = "Date",
      className = "kotlin.String"
    )
  }
}
