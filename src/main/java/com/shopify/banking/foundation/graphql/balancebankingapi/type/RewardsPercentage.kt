/*
 * Names the schema object type RewardsPercentage, the declared type of rewardsPercentage.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.type

import com.apollographql.apollo.api.ObjectType

public class RewardsPercentage {
  public companion object {
    public val type: ObjectType = ObjectType.Builder("RewardsPercentage").build()
  }
}
