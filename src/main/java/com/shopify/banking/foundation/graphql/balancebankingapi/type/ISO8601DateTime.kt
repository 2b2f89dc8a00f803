/*
 * Maps the ISO8601DateTime scalar, used by accurateAsOf, to kotlin.String as unparsed text.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.CustomScalarType

public class ISO8601DateTime {
  public companion object {
    public val type: CustomScalarType = CustomScalarType(
      name = "ISO8601DateTime",
      className = "kotlin.String"
    )
  }
}
