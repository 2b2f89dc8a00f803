package com.dramevik.instrumentation

/**
 * A null field means the option is unset, and it is left out when serialized.
 */
data class OnDeviceTestifyConfiguration(
  val shardIndex: Int?,
  val shardCount: Int?,
  val testFilter: List<TestCase>?,
)
