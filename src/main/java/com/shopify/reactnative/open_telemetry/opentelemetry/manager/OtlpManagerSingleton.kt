/*
 * Gives the process one shared OtlpManager, created on first access.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.manager

object OtlpManagerSingleton {
  val instance: OtlpManager by lazy { OtlpManager() }
}
