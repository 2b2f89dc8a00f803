/*
 * Maps the Url scalar to kotlin.String, so links are carried as text.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.CustomScalarType

public class Url {
  public companion object {
    public val type: CustomScalarType = CustomScalarType(
      name = "Url",
      className = "kotlin.String"
    )
  }
}
