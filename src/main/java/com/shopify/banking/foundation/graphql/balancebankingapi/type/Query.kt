/*
 * Names the schema's root Query object type for field type references.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.ObjectType

public class Query {
  public companion object {
    public val type: ObjectType = ObjectType.Builder("Query").build()
  }
}
