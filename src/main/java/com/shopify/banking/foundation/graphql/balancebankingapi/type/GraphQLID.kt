/*
 * Describes the built-in ID scalar, mapping it to kotlin.String even when IDs look numeric.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.CustomScalarType

public class GraphQLID {
  public companion object {
    public val type: CustomScalarType = CustomScalarType(
      name = "ID",
      className = "kotlin.String"
    )
  }
}
