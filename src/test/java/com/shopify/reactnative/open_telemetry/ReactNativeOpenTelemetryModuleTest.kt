/*
 * Tests the ReactNativeOpenTelemetryModule bridge against a MockWebServer acting as an OTLP
 * collector. setUp starts the server and points the otlp.development.collector system property at
 * it before the module is made, and tearDown clears the property and stops the server. Every
 * bridge method settles a promise, so call waits up to ten seconds for it before returning its
 * outcome. config builds the metrics, logs and trace parts from the same fields, dropping any
 * given as null so the rejection test can leave each one out.
 */
package com.shopify.reactnative.open_telemetry

import com.shopify.testing.appModule
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.shopify.reactnative.open_telemetry.opentelemetry.client.LogSeverity
import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpEnvironmentType
import com.shopify.reactnative.open_telemetry.opentelemetry.manager.OtlpManagerSingleton
import com.shopify.testing.JsSideContext
import com.shopify.testing.PromiseResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReactNativeOpenTelemetryModuleTest {
  private val collector = MockWebServer()
  private lateinit var module: ReactNativeOpenTelemetryModule

  @Before
  fun setUp() {
    collector.start()
    System.setProperty("otlp.development.collector", collector.url("/").toString().trimEnd('/'))
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    val context = JsSideContext(app)
    // Made after the property is set, so the module can read the collector URL.
    module = context.appModule("ReactNativeOpenTelemetryModule")
  }

  @After
  fun tearDown() {
    // Cleared so the property does not reach later test classes in the same JVM.
    System.clearProperty("otlp.development.collector")
    collector.shutdown()
  }

  private fun call(block: (com.facebook.react.bridge.Promise) -> Unit): PromiseResult {
    val result = PromiseResult()
    block(result.promise)
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 5 ms since promises may settle on another thread; the assertion below fails the
    // call after 10 s.
    while (!result.settled && System.currentTimeMillis() < deadline) Thread.sleep(5)
    assertTrue("promise settled", result.settled)
    return result
  }

  private fun config(serviceName: String? = "balance", environment: String? = "development", interval: Int? = 60): WritableMap {
    fun part() = Arguments.createMap().apply {
      serviceName?.let { putString("serviceName", it) }
      environment?.let { putString("environment", it) }
      // A null leaves the key out; an int of 0 is still written.
      interval?.let { putInt("exportInterval", it) }
    }
    return Arguments.createMap().apply {
      putMap("metricsConfig", part())
      putMap("logsConfig", part())
      putMap("traceConfig", part())
    }
  }

  @Test
  fun recordsReachTheCollectorOnForceFlush() {
    assertEquals(true, call { module.setup(config(), it) }.resolved)
    val now = System.currentTimeMillis().toDouble()
    val attributes = Arguments.createMap().apply { putString("screen", "home") }
    call { module.startSpan("load", "s1", now, null, "CLIENT", attributes, it) }
    call { module.addEvent("fetched", "s1", now + 1, null, it) }
    call { module.endSpan("s1", now + 2, null, it) }
    call { module.emitLog("hello log", now, 13.0, null, it) }
    call { module.incrementCounter("taps", null, it) }
    call { module.emitLongCounter("bytes", 3.0, null, it) }
    call { module.emitDoubleCounter("seconds", 1.5, null, it) }
    call { module.emitLongHistogram("sizes", 4.0, null, it) }
    call { module.emitDoubleHistogram("latency", 2.5, null, it) }
    call { module.emitLongGauge("queue", 7.0, null, it) }
    call { module.emitDoubleGauge("temperature", 20.5, null, it) }
    // Kotlin callers reach the same manager and log through its builder.
    runBlocking { OtlpManagerSingleton.instance.getLogRecordBuilder() }
      .setBody("from kotlin").setSeverity(LogSeverity.WARN).emit()
    // forceFlush must export everything recorded above, spans and the log built in Kotlin
    // included.
    assertEquals(true, call { module.forceFlush(it) }.resolved)

    // Expects exactly three requests keyed by path; a repeated path would leave fewer than three
    // keys and fail the set check.
    val bodies = (1..3).associate {
      val request = collector.takeRequest(10, TimeUnit.SECONDS)!!
      request.path to request.body.readUtf8()
    }
    assertEquals(setOf("/v1/metrics", "/v1/logs", "/v1/traces"), bodies.keys)
    bodies.values.forEach {
      // Every signal carries the service name and the deployment environment from config.
      assertTrue(it.contains("balance") && it.contains("resource.deployment.environment") && it.contains("development"))
    }
    listOf("taps", "bytes", "seconds", "sizes", "latency", "queue", "temperature").forEach {
      assertTrue(it, bodies["/v1/metrics"]!!.contains(it))
    }
    assertTrue(bodies["/v1/logs"]!!.contains("hello log") && bodies["/v1/logs"]!!.contains("from kotlin"))
    assertTrue(bodies["/v1/traces"]!!.contains("load") && bodies["/v1/traces"]!!.contains("fetched"))
  }

  @Test
  fun eachEnvironmentSendsEverySignalToItsOwnCollector() {
    OtlpEnvironmentType.values().forEach { environment ->
      val endpoints = listOf(environment.getMetricsEndpoint(), environment.getLogsEndpoint(), environment.getTraceEndpoint())
      assertEquals(1, endpoints.map { it.substringBeforeLast("/v1/") }.toSet().size)
    }
  }

  @Test
  fun badConfigsAndValuesReject() {
    // Rejected: no serviceName, no environment, environment prod, exportInterval 0, no
    // exportInterval.
    listOf(config(serviceName = null), config(environment = null), config(environment = "prod"), config(interval = 0), config(interval = null))
      .forEach { assertTrue(call { p -> module.setup(it, p) }.isRejected) }
    // A valid setup, so the rejections below come from the values rather than from setup.
    call { module.setup(config(), it) }
    val now = System.currentTimeMillis().toDouble()
    // Rejected: severity 3.0, 2.5 for a long counter, ending an unknown span id, and a parent span
    // id that was never started.
    assertTrue(call { module.emitLog("x", now, 3.0, null, it) }.isRejected)
    assertTrue(call { module.emitLongCounter("bytes", 2.5, null, it) }.isRejected)
    assertTrue(call { module.endSpan("unknown", now, null, it) }.isRejected)
    assertTrue(call { module.startSpan("child", "c", now, "unknown", null, null, it) }.isRejected)
  }
}
