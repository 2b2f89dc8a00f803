/*
 * Describes, as nested lists of compiled fields, the response shape of a query that reads a
 * business and its current APY rate. __root selects one nullable business field, whose
 * sub-selection __business nests __currentApyRate under currentApyRate, so the lists form a tree
 * read from __root downward. Each field pairs a response name with a schema type, and notNull
 * marks the ones the response must always carry.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.selections

import com.apollographql.apollo.api.CompiledField
import com.apollographql.apollo.api.CompiledSelection
import com.apollographql.apollo.api.notNull
import com.shopify.banking.foundation.graphql.balancebankingapi.type.APYRate
import com.shopify.banking.foundation.graphql.balancebankingapi.type.Business
import com.shopify.banking.foundation.graphql.balancebankingapi.type.Decimal
import com.shopify.banking.foundation.graphql.balancebankingapi.type.GraphQLID
import com.shopify.banking.foundation.graphql.balancebankingapi.type.GraphQLString
import com.shopify.banking.foundation.graphql.balancebankingapi.type.ISO8601DateTime

@Suppress(
  "RedundantVisibilityModifier",
  "UNUSED_PARAMETER",
  "ConstPropertyName",
)
public object GetBusinessApyRateQuerySelections {
  /**
   * Declared before __business because object properties initialize top to bottom; if it were
   * moved below, __business would capture a null list.
   */
  private val __currentApyRate: List<CompiledSelection> = listOf(
    CompiledField.Builder(
      name = "apyRate",
      type = Decimal.type.notNull()
    ).build(),
    CompiledField.Builder(
      name = "accurateAsOf",
      type = ISO8601DateTime.type.notNull()
    ).build()
  )

  private val __business: List<CompiledSelection> = listOf(
    CompiledField.Builder(
      name = "id",
      type = GraphQLID.type.notNull()
    ).build(),
    CompiledField.Builder(
      name = "publicUuid",
      type = GraphQLString.type.notNull()
    ).build(),
    CompiledField.Builder(
      name = "name",
      type = GraphQLString.type
    ).build(),
    CompiledField.Builder(
      name = "currentApyRate",
      type = APYRate.type.notNull()
    ).selections(
      selections = __currentApyRate
    ).build()
  )

  public val __root: List<CompiledSelection> = listOf(
    CompiledField.Builder(
      name = "business",
      type = Business.type
    ).selections(
      selections = __business
    ).build()
  )
}
