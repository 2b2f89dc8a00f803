/*
 * Maps the ISO8601Date scalar to kotlin.String, so date values are kept as unparsed text.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.CustomScalarType

public class ISO8601Date {
  public companion object {
    public val type: CustomScalarType = CustomScalarType(
      name = "ISO8601Date",
      className = "kotlin.String"
    )
  }
}
