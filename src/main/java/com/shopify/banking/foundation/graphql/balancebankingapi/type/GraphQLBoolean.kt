/*
 * Describes the built-in Boolean scalar as a custom scalar mapped to kotlin.Boolean.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.CustomScalarType

public class GraphQLBoolean {
  public companion object {
    public val type: CustomScalarType = CustomScalarType(
      name = "Boolean",
      className = "kotlin.Boolean"
    )
  }
}
