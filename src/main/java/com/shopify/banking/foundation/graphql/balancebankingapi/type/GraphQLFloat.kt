/*
 * Describes the built-in Float scalar, mapping it to kotlin.Double rather than kotlin.Float.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.CustomScalarType

public class GraphQLFloat {
  public companion object {
    public val type: CustomScalarType = CustomScalarType(
      name = "Float",
      className = "kotlin.Double"
    )
  }
}
