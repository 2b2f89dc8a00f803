/*
 * Names the schema object type Business for use as a field's declared type.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.ObjectType

public class Business {
  public companion object {
    public val type: ObjectType = ObjectType.Builder("Business").build()
  }
}
