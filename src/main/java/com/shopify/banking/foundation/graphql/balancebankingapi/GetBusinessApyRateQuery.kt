/*
 * Defines the GetBusinessApyRate query, which takes no variables, as an Apollo operation. It
 * supplies the operation id, document text and name, and hands response parsing to the generated
 * response adapter and compiled selections. Data, Business and CurrentApyRate make up the parsed
 * result: business may be null, but a business that is present always carries a current APY rate.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi

import com.apollographql.apollo.api.Adapter
import com.apollographql.apollo.api.CompiledField
import com.apollographql.apollo.api.CustomScalarAdapters
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.json.JsonWriter
import com.apollographql.apollo.api.obj
import com.shopify.banking.foundation.graphql.balancebankingapi.adapter.GetBusinessApyRateQuery_ResponseAdapter
import com.shopify.banking.foundation.graphql.balancebankingapi.selections.GetBusinessApyRateQuerySelections

class GetBusinessApyRateQuery : Query<GetBusinessApyRateQuery.Data> {
  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  /**
   * BankingHttpRequestComposer appends this name to the request URL, giving the query string
   * ?operation=GetBusinessApyRate with no &type=mutation suffix, because this is a Query and not a
   * Mutation.
   */
  override fun name(): String = OPERATION_NAME

  /**
   * With no variables the class holds no state, so equality and hashing depend on the class alone.
   */
  override fun equals(other: Any?): Boolean
      = other != null && other::class == this::class

  override fun hashCode(): Int = this::class.hashCode()

  override fun serializeVariables(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    withDefaultValues: Boolean,
  ) {
    // This operation has no variables.
  }

  override fun adapter(): Adapter<Data> = GetBusinessApyRateQuery_ResponseAdapter.Data.obj()

  /**
   * Roots the generated selections under a field named data of the schema's Query type.
   */
  override fun rootField(): CompiledField {
    return CompiledField.Builder(
        name = "data",
        type = com.shopify.banking.foundation.graphql.balancebankingapi.type.Query.type
    ).selections(GetBusinessApyRateQuerySelections.__root)
    .build()
  }

  data class Data(
    val business: Business?,
  ) : Query.Data

  data class Business(
    val id: String,
    val publicUuid: String,
    val name: String?,
    val currentApyRate: CurrentApyRate
  )

  data class CurrentApyRate(
    val apyRate: String,
    val accurateAsOf: String
  )

  companion object {
    const val OPERATION_ID: String = "5387983d057392baf5dfbde8c42ee5fad97753fb1c0a3dd03df56c035804b1a5"

    val OPERATION_DOCUMENT: String =
      "query GetBusinessApyRate { business { id publicUuid name currentApyRate { apyRate accurateAsOf } } }"

    const val OPERATION_NAME: String = "GetBusinessApyRate"
  }
}
