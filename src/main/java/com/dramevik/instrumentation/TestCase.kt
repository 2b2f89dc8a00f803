/*
 * Identifies one test by its suite name and test name.
 */
package com.dramevik.instrumentation

data class TestCase(
  val suiteName: String,
  val testName: String,
)
