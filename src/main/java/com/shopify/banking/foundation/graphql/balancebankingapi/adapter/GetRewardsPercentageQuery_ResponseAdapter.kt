/*
 * Converts the JSON response of GetRewardsPercentageQuery to and from its model classes. Data
 * reads the required rewardsPercentage object through the RewardsPercentage adapter, which reads
 * the regular and highest values as strings. Keys are matched by their index in each
 * RESPONSE_NAMES list, and toJson writes them back in that list's order.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.adapter

import com.apollographql.apollo.api.Adapter
import com.apollographql.apollo.api.CustomScalarAdapters
import com.apollographql.apollo.api.StringAdapter
import com.apollographql.apollo.api.json.JsonReader
import com.apollographql.apollo.api.json.JsonWriter
import com.apollographql.apollo.api.missingField
import com.apollographql.apollo.api.obj
import com.shopify.banking.foundation.graphql.balancebankingapi.GetRewardsPercentageQuery

public object GetRewardsPercentageQuery_ResponseAdapter {
  /**
   * Adapter for [GetRewardsPercentageQuery.Data]
   */
  public object Data : Adapter<GetRewardsPercentageQuery.Data> {

    public val RESPONSE_NAMES: List<String> = listOf(
      "rewardsPercentage"
    )


    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): GetRewardsPercentageQuery.Data {
      var rewardsPercentage_: GetRewardsPercentageQuery.RewardsPercentage? = null

      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // Unlike business in the APY query, this object adapter is not wrapped as nullable, so
          // the field is handled as required.
          0 -> rewardsPercentage_ =
            RewardsPercentage.obj().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      // An absent rewardsPercentage key fails the parse through missingField rather than yielding
      // a Data with no value.
      if (rewardsPercentage_ == null) {
        missingField(reader, "rewardsPercentage")
      }

      return GetRewardsPercentageQuery.Data(
        rewardsPercentage = rewardsPercentage_
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      value: GetRewardsPercentageQuery.Data,
    ) {
      writer.name("rewardsPercentage")
      RewardsPercentage.obj().toJson(writer, customScalarAdapters, value.rewardsPercentage)
    }
  }

  /**
   * Adapter for [GetRewardsPercentageQuery.RewardsPercentage]
   */
  public object RewardsPercentage : Adapter<GetRewardsPercentageQuery.RewardsPercentage> {

    /**
     * The position of each name must match the when branches in fromJson: regular is index 0 and
     * highest is index 1.
     */
    public val RESPONSE_NAMES: List<String> = listOf(
      "regular",
      "highest"
    )


    public override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
        GetRewardsPercentageQuery.RewardsPercentage {
      var regular: String? = null
      var highest: String? = null

      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // Both percentages are kept as raw strings, with no numeric parsing or range check.
          0 -> regular = StringAdapter.fromJson(reader, customScalarAdapters)
          1 -> highest = StringAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      // Both values are required, and whichever key is absent is reported by missingField.
      if (regular == null) {
        missingField(reader, "regular")
      }
      if (highest == null) {
        missingField(reader, "highest")
      }
      return GetRewardsPercentageQuery.RewardsPercentage(
        regular = regular,
        highest = highest
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      value: GetRewardsPercentageQuery.RewardsPercentage,
    ) {
      // Writes regular and then highest, the same order as RESPONSE_NAMES.
      writer.name("regular")
      StringAdapter.toJson(writer, customScalarAdapters, value.regular)

      writer.name("highest")
      StringAdapter.toJson(writer, customScalarAdapters, value.highest)
    }
  }
}
