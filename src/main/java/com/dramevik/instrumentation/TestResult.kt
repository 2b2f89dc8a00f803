/*
 * One test's outcome: a base64 screenshot on success or an error message on render failure, each
 * with its capture duration.
 */
package com.dramevik.instrumentation

sealed class TestResult {
  abstract val testCase: TestCase
  abstract val captureDuration: Int

  data class Success(
    override val testCase: TestCase,
    override val captureDuration: Int,
    val base64Screenshot: String,
  ) : TestResult()

  data class FailedToRender(
    override val testCase: TestCase,
    override val captureDuration: Int,
    val error: String,
  ) : TestResult()
}
