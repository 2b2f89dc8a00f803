/*
 * Describes the built-in String scalar, mapped directly to kotlin.String.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.CustomScalarType

public class GraphQLString {
  public companion object {
    public val type: CustomScalarType = CustomScalarType(
      name = "String",
      className = "kotlin.String"
    )
  }
}
