/*
 * Converts the JSON response of GetBusinessApyRateQuery to and from its Kotlin model classes. Data
 * reads the top-level business object through the Business adapter, which in turn reads
 * currentApyRate through the CurrentApyRate adapter, so parsing descends one nested adapter per
 * JSON object. Each fromJson matches incoming keys by their position in its own RESPONSE_NAMES
 * list, and each toJson writes the same keys in that list's order.
 */
package com.shopify.banking.foundation.graphql.balancebankingapi.adapter

import com.apollographql.apollo.api.Adapter
import com.apollographql.apollo.api.CustomScalarAdapters
import com.apollographql.apollo.api.NullableStringAdapter
import com.apollographql.apollo.api.StringAdapter
import com.apollographql.apollo.api.json.JsonReader
import com.apollographql.apollo.api.json.JsonWriter
import com.apollographql.apollo.api.missingField
import com.apollographql.apollo.api.nullable
import com.apollographql.apollo.api.obj
import com.shopify.banking.foundation.graphql.balancebankingapi.GetBusinessApyRateQuery

public object GetBusinessApyRateQuery_ResponseAdapter {
  /**
   * Adapter for [GetBusinessApyRateQuery.Data]
   */
  public object Data : Adapter<GetBusinessApyRateQuery.Data> {

    /**
     * A key's position in this list is the index selectName returns, so the list must stay aligned
     * with the when branches in fromJson.
     */
    public val RESPONSE_NAMES: List<String> = listOf(
      "business"
    )


    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): GetBusinessApyRateQuery.Data {
      var business_: GetBusinessApyRateQuery.Business? = null

      // Keys are read until selectName returns something other than a listed index; that else
      // branch is the only way out of the loop.
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // The nullable wrapper lets a JSON null business become a null field, and there is no
          // missing check afterwards, so an absent key also leaves business null.
          0 -> business_ =
            Business.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      return GetBusinessApyRateQuery.Data(
        business = business_
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      value: GetBusinessApyRateQuery.Data,
    ) {
      // The key is always written, even when business is null, because the nullable wrapper
      // handles the null value.
      writer.name("business")
      Business.obj().nullable().toJson(writer, customScalarAdapters,
          value.business)
    }
  }

  /**
   * Adapter for [GetBusinessApyRateQuery.Business]
   */
  public object Business : Adapter<GetBusinessApyRateQuery.Business> {

    /**
     * The index order here drives the when in fromJson: for example, the key publicUuid yields 1
     * and lands in the publicUuid branch, so reordering one without the other would store values
     * in the wrong fields.
     */
    public val RESPONSE_NAMES: List<String> = listOf(
      "id",
      "publicUuid",
      "name",
      "currentApyRate"
    )


    public override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
        GetBusinessApyRateQuery.Business {
      var id: String? = null
      var publicUuid: String? = null
      var name: String? = null
      var currentApyRate: GetBusinessApyRateQuery.CurrentApyRate? = null

      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> id = StringAdapter.fromJson(reader, customScalarAdapters)
          1 -> publicUuid = StringAdapter.fromJson(reader, customScalarAdapters)
          // name is read with the nullable adapter and has no missing check, so a null or absent
          // key gives a null name.
          2 -> name = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          3 -> currentApyRate = CurrentApyRate.obj().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      // id, publicUuid and currentApyRate are required, and each one whose key never appeared
      // fails the parse through missingField.
      if (id == null) {
        missingField(reader, "id")
      }
      if (publicUuid == null) {
        missingField(reader, "publicUuid")
      }
      if (currentApyRate == null) {
        missingField(reader, "currentApyRate")
      }
      return GetBusinessApyRateQuery.Business(
        id = id,
        publicUuid = publicUuid,
        name = name,
        currentApyRate = currentApyRate
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      value: GetBusinessApyRateQuery.Business,
    ) {
      // Fields are written in the same order as RESPONSE_NAMES.
      writer.name("id")
      StringAdapter.toJson(writer, customScalarAdapters, value.id)

      writer.name("publicUuid")
      StringAdapter.toJson(writer, customScalarAdapters, value.publicUuid)

      writer.name("name")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.name)

      writer.name("currentApyRate")
      CurrentApyRate.obj().toJson(writer, customScalarAdapters, value.currentApyRate)
    }
  }

  /**
   * Adapter for [GetBusinessApyRateQuery.CurrentApyRate]
   */
  public object CurrentApyRate : Adapter<GetBusinessApyRateQuery.CurrentApyRate> {

    public val RESPONSE_NAMES: List<String> = listOf(
      "apyRate",
      "accurateAsOf"
    )


    public override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
        GetBusinessApyRateQuery.CurrentApyRate {
      var apyRate: String? = null
      var accurateAsOf: String? = null

      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // Both values stay as strings; the rate and the timestamp are not parsed into numbers or
          // dates here.
          0 -> apyRate = StringAdapter.fromJson(reader, customScalarAdapters)
          1 -> accurateAsOf = StringAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      // Both keys are required, and whichever one is absent fails the parse through missingField.
      if (apyRate == null) {
        missingField(reader, "apyRate")
      }
      if (accurateAsOf == null) {
        missingField(reader, "accurateAsOf")
      }
      return GetBusinessApyRateQuery.CurrentApyRate(
        apyRate = apyRate,
        accurateAsOf = accurateAsOf
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      value: GetBusinessApyRateQuery.CurrentApyRate,
    ) {
      writer.name("apyRate")
      StringAdapter.toJson(writer, customScalarAdapters, value.apyRate)

      writer.name("accurateAsOf")
      StringAdapter.toJson(writer, customScalarAdapters, value.accurateAsOf)
    }
  }
}
