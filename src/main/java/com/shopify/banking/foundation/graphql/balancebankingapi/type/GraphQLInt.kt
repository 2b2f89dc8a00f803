/*
 * Describes the built-in Int scalar, mapping it to kotlin.Int, so values are 32-bit.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.CustomScalarType

public class GraphQLInt {
  public companion object {
    public val type: CustomScalarType = CustomScalarType(
      name = "Int",
      className = "kotlin.Int"
    )
  }
}
