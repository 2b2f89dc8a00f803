/*
 * Defines the GetRewardsPercentage query, which takes no variables, as an Apollo operation. It
 * gives the operation id, document and name, and delegates response parsing to the generated
 * adapter and selections. The result always holds a non-null rewardsPercentage, whose regular and
 * highest values are kept as strings.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi

import com.apollographql.apollo.api.Adapter
import com.apollographql.apollo.api.CompiledField
import com.apollographql.apollo.api.CustomScalarAdapters
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.json.JsonWriter
import com.apollographql.apollo.api.obj
import com.shopify.banking.foundation.graphql.balancebankingapi.adapter.GetRewardsPercentageQuery_ResponseAdapter
import com.shopify.banking.foundation.graphql.balancebankingapi.selections.GetRewardsPercentageQuerySelections

class GetRewardsPercentageQuery : Query<GetRewardsPercentageQuery.Data> {
  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  /**
   * Sent as the operation query parameter, as in ?operation=GetRewardsPercentage, with no mutation
   * type flag.
   */
  override fun name(): String = OPERATION_NAME

  /**
   * Any two instances compare equal, since the class holds no state.
   */
  override fun equals(other: Any?): Boolean
      = other != null && other::class == this::class

  override fun hashCode(): Int = this::class.hashCode()

  /**
   * Leaves the writer untouched because the document declares no variables.
   */
  override fun serializeVariables(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    withDefaultValues: Boolean,
  ) {
    // This operation has no variables.
  }

  override fun adapter(): Adapter<Data> = GetRewardsPercentageQuery_ResponseAdapter.Data.obj()

  /**
   * The root field name data matches the top-level key of a GraphQL response.
   */
  override fun rootField(): CompiledField {
    return CompiledField.Builder(
        name = "data",
        type = com.shopify.banking.foundation.graphql.balancebankingapi.type.Query.type
    ).selections(GetRewardsPercentageQuerySelections.__root)
    .build()
  }

  data class Data(
    val rewardsPercentage: RewardsPercentage,
  ) : Query.Data

  data class RewardsPercentage(
    val regular: String,
    val highest: String,
  )

  companion object {
    const val OPERATION_ID: String = "54fae2ba3c907a097e3f07b9409afde8fa716fbf341826905d6a878aafd09c8a"

    val OPERATION_DOCUMENT: String =
      "query GetRewardsPercentage { rewardsPercentage { regular highest } }"

    const val OPERATION_NAME: String = "GetRewardsPercentage"
  }
}
