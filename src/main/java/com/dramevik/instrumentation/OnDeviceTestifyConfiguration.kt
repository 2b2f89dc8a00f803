/*
 * Holds on-device run options and converts them to a WritableMap, leaving out unset options.
 */
package com.dramevik.instrumentation

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

data class OnDeviceTestifyConfiguration(
  val shardIndex: Int?,
  val shardCount: Int?,
  val testFilter: List<TestCase>?,
)

fun OnDeviceTestifyConfiguration.toWritableMap(): WritableMap {
  return Arguments.createMap().apply {
    // Shard keys are written only as a pair; one null drops both.
    if (shardIndex != null && shardCount != null) {
      putInt("shardIndex", shardIndex)
      putInt("shardCount", shardCount)
    }
    if (testFilter != null) {
      val testFilterArray = Arguments.createArray()
      // Each TestCase becomes a map with suiteName and testName, in list order.
      for (testCase in testFilter) {
        testFilterArray.pushMap(
          Arguments.createMap().apply {
            putString("suiteName", testCase.suiteName)
            putString("testName", testCase.testName)
          },
        )
      }
      putArray("testFilter", testFilterArray)
    }
  }
}
