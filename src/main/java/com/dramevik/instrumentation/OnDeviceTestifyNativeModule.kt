package com.dramevik.instrumentation

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * The on-device runner's link to the instrumentation: the JS runner reads the configuration that
 * the instrumentation set and hands back each test's result.
 */
class OnDeviceTestifyNativeModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  companion object {
    /**
     * Set by the instrumentation before the runner starts; no shards and no filter by default.
     */
    @Volatile
    var configuration = OnDeviceTestifyConfiguration(null, null, null)

    /**
     * Receives each result that the JS runner hands back.
     */
    @Volatile
    var onTestResult: (TestResult) -> Unit = {}
  }

  override fun getName(): String = "OnDeviceTestifyNativeModule"

  @ReactMethod
  fun getConfiguration(promise: Promise) {
    promise.resolve(configuration.toWritableMap())
  }

  /**
   * Takes {testCase: {suiteName, testName}, captureDuration} with base64Screenshot on success or
   * error when the test failed to render.
   */
  @ReactMethod
  fun reportTestResult(result: ReadableMap) {
    val testCase = result.getMap("testCase")!!.let {
      TestCase(it.getString("suiteName")!!, it.getString("testName")!!)
    }
    val captureDuration = result.getInt("captureDuration")
    onTestResult(
      result.getString("base64Screenshot")?.let { TestResult.Success(testCase, captureDuration, it) }
        ?: TestResult.FailedToRender(testCase, captureDuration, result.getString("error") ?: "")
    )
  }
}
