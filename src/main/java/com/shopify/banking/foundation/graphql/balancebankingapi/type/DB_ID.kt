/*
 * Maps the custom scalar DB_ID to kotlin.String, so values are carried as text.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.CustomScalarType

public class DB_ID {
  public companion object {
    public val type: CustomScalarType = CustomScalarType(
      name = "DB_ID",
      className = "kotlin.String"
    )
  }
}
