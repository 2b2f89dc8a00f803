@file:JvmName("OnDeviceTestifyConfigurationKt")

package com.dramevik.instrumentation

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

fun OnDeviceTestifyConfiguration.toWritableMap(): WritableMap {
  return Arguments.createMap().apply {
    // Shard keys are written only when both values are set. A lone index or count is dropped.
    if (shardIndex != null && shardCount != null) {
      putInt("shardIndex", shardIndex)
      putInt("shardCount", shardCount)
    }
    if (testFilter != null) {
      // An empty filter list still writes an empty testFilter array.
      val testFilterArray = Arguments.createArray()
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
