/*
 * Names the schema object type APYRate so compiled fields can refer to it.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.ObjectType

public class APYRate {
  public companion object {
    public val type: ObjectType = ObjectType.Builder("APYRate").build()
  }
}
