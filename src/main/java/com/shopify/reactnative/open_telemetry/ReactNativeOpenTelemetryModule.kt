/*
 * Bridges JavaScript calls to the telemetry manager: each bridge method turns its ReadableMap,
 * Double and String arguments into Kotlin values and forwards them to the shared OtlpManagerApi.
 * Configuration enters through setup, where toConfig builds metrics, logs and trace settings from
 * nested maps, with the top-level map as the metrics fallback. All bridge methods route their work
 * through wrapApiCall, which runs it in a coroutine on the IO dispatcher and settles the promise
 * there. A validation failure or manager exception becomes a promise rejection, never a resolve.
 */
package com.shopify.reactnative.open_telemetry

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpClientConfig
import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpEnvironmentType
import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpLogsConfig
import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpMetricsConfig
import com.shopify.reactnative.open_telemetry.opentelemetry.client.OtlpTraceConfig
import com.shopify.reactnative.open_telemetry.opentelemetry.error.OtlpError
import com.shopify.reactnative.open_telemetry.opentelemetry.manager.OtlpManagerApi
import com.shopify.reactnative.open_telemetry.opentelemetry.manager.OtlpManagerSingleton
import java.util.Date
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no telemetry state of its own; spans, counters and logs live in the manager singleton, so
 * every module instance shares them.
 */
class ReactNativeOpenTelemetryModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  /**
   * Resolved on first access, which normally happens inside a launched coroutine rather than when
   * the module is constructed.
   */
  internal val otlpManager: OtlpManagerApi by lazy {
    OtlpManagerSingleton.instance
  }
  /**
   * Work launched here runs on a multi-threaded pool, so two calls made one after another from
   * JavaScript are not ordered against each other by this module.
   */
  private val scope = CoroutineScope(Dispatchers.IO)

  /**
   * React Native looks the module up from JavaScript by this returned name, so changing NAME
   * changes the name the JavaScript side must use.
   */
  override fun getName(): String {
    return NAME
  }

  companion object {
    internal const val NAME = "ReactNativeOpenTelemetryModule"
  }

  /**
   * Metrics config is always produced: with no "metricsConfig" key the top-level map must itself
   * hold serviceName, environment and exportInterval. For example, {serviceName: "app",
   * environment: "staging", exportInterval: 5000} yields metrics from the top level, with logs and
   * trace left null.
   */
  internal fun ReadableMap.toConfig(): OtlpClientConfig {
    val metricsConfig = getMap("metricsConfig")?.let { createMetricsConfigFromMap(it) }
      ?: createMetricsConfigFromMap(this) // Fall back to the top-level map

    val logsConfig = getMap("logsConfig")?.let { createLogsConfigFromMap(it) }

    val traceConfig = getMap("traceConfig")?.let { createTraceConfigFromMap(it) }

    return OtlpClientConfig(
      metricsConfig = metricsConfig,
      logsConfig = logsConfig,
      traceConfig = traceConfig
    )
  }

  /**
   * Any missing required string, unknown environment or non-positive export interval throws
   * InvalidClientConfig, which wrapApiCall turns into a rejection of the setup promise.
   */
  private fun createMetricsConfigFromMap(map: ReadableMap): OtlpMetricsConfig {
    val serviceName = map.getString("serviceName") ?: throw OtlpError.InvalidClientConfig
    val environment = map.getString("environment") ?: throw OtlpError.InvalidClientConfig
    // An exportInterval of 0 or -1 is rejected here, before the value is stored.
    if (map.getInt("exportInterval") <= 0) throw OtlpError.InvalidClientConfig
    val exportInterval = map.getInt("exportInterval")

    // Matching is exact and case-sensitive, so "Production" or "prod" fails with
    // InvalidClientConfig.
    val envType = when (environment) {
      "staging" -> OtlpEnvironmentType.Staging
      "development" -> OtlpEnvironmentType.Development
      "production" -> OtlpEnvironmentType.Production
      else -> throw OtlpError.InvalidClientConfig
    }

    // instrumentationName may be null and is passed through as is; with no defaultAttributes map,
    // an empty map is used.
    return OtlpMetricsConfig(
      serviceName = serviceName,
      environment = envType,
      exportInterval = exportInterval.toLong(),
      instrumentationName = map.getString("instrumentationName"),
      defaultAttributes = map.getMap("defaultAttributes")?.toAttributes() ?: emptyMap()
    )
  }

  /**
   * Only serviceName and environment are required; each numeric tuning value falls back to its
   * OtlpLogsConfig default when the key is absent.
   */
  private fun createLogsConfigFromMap(map: ReadableMap): OtlpLogsConfig {
    val serviceName = map.getString("serviceName") ?: throw OtlpError.InvalidClientConfig
    val environment = map.getString("environment") ?: throw OtlpError.InvalidClientConfig

    // hasKey is checked first, so an omitted key takes the default instead of being read by
    // getInt.
    val logScheduleDelay = if (map.hasKey("logScheduleDelay")) map.getInt("logScheduleDelay") else OtlpLogsConfig.DEFAULT_LOG_SCHEDULE_DELAY
    val logExportTimeout = if (map.hasKey("logExportTimeout")) map.getInt("logExportTimeout") else OtlpLogsConfig.DEFAULT_LOG_EXPORT_TIMEOUT
    val logMaxQueueSize = if (map.hasKey("logMaxQueueSize")) map.getInt("logMaxQueueSize") else OtlpLogsConfig.DEFAULT_LOG_MAX_QUEUE_SIZE
    val logMaxExportBatchSize = if (map.hasKey("logMaxExportBatchSize")) map.getInt("logMaxExportBatchSize") else OtlpLogsConfig.DEFAULT_LOG_MAX_EXPORT_BATCH_SIZE
    val instrumentationName = map.getString("instrumentationName")
    val defaultAttributes = map.getMap("defaultAttributes")?.toAttributes() ?: emptyMap()

    val envType = when (environment) {
      "staging" -> OtlpEnvironmentType.Staging
      "development" -> OtlpEnvironmentType.Development
      "production" -> OtlpEnvironmentType.Production
      else -> throw OtlpError.InvalidClientConfig
    }

    return OtlpLogsConfig(
      serviceName = serviceName,
      environment = envType,
      logScheduleDelay = logScheduleDelay,
      logExportTimeout = logExportTimeout,
      logMaxQueueSize = logMaxQueueSize,
      logMaxExportBatchSize = logMaxExportBatchSize,
      instrumentationName = instrumentationName,
      defaultAttributes = defaultAttributes
    )
  }

  /**
   * Mirrors createLogsConfigFromMap with trace-specific keys and OtlpTraceConfig defaults, and
   * applies the same environment and required-string rules.
   */
  private fun createTraceConfigFromMap(map: ReadableMap): OtlpTraceConfig {
    val serviceName = map.getString("serviceName") ?: throw OtlpError.InvalidClientConfig
    val environment = map.getString("environment") ?: throw OtlpError.InvalidClientConfig

    val traceScheduleDelay = if (map.hasKey("traceScheduleDelay")) map.getInt("traceScheduleDelay") else OtlpTraceConfig.DEFAULT_TRACE_SCHEDULE_DELAY
    val traceExportTimeout = if (map.hasKey("traceExportTimeout")) map.getInt("traceExportTimeout") else OtlpTraceConfig.DEFAULT_TRACE_EXPORT_TIMEOUT
    val traceMaxQueueSize = if (map.hasKey("traceMaxQueueSize")) map.getInt("traceMaxQueueSize") else OtlpTraceConfig.DEFAULT_TRACE_MAX_QUEUE_SIZE
    val traceMaxExportBatchSize = if (map.hasKey("traceMaxExportBatchSize")) map.getInt("traceMaxExportBatchSize") else OtlpTraceConfig.DEFAULT_TRACE_MAX_EXPORT_BATCH_SIZE
    val instrumentationName = map.getString("instrumentationName")
    val defaultAttributes = map.getMap("defaultAttributes")?.toAttributes() ?: emptyMap()

    val envType = when (environment) {
      "staging" -> OtlpEnvironmentType.Staging
      "development" -> OtlpEnvironmentType.Development
      "production" -> OtlpEnvironmentType.Production
      else -> throw OtlpError.InvalidClientConfig
    }

    return OtlpTraceConfig(
      serviceName = serviceName,
      environment = envType,
      traceScheduleDelay = traceScheduleDelay,
      traceExportTimeout = traceExportTimeout,
      traceMaxQueueSize = traceMaxQueueSize,
      traceMaxExportBatchSize = traceMaxExportBatchSize,
      instrumentationName = instrumentationName,
      defaultAttributes = defaultAttributes
    )
  }

  /**
   * Entries whose value is null are dropped rather than kept as null. For example, {screen:
   * "home", extra: null} becomes {screen=home}, and an empty map yields an empty result.
   */
  internal fun ReadableMap.toAttributes(): Map<String, Any> {
    return this.toHashMap()
      .mapNotNull { entry ->
        entry.value?.let { entry.key to it }
      }
      .toMap()
  }

  @ReactMethod
  fun setup(config: ReadableMap, promise: Promise) {
    // Resolves true only after the manager's setup returns; a bad config rejects the promise
    // before the manager is called.
    promise.wrapApiCall {
      otlpManager.setup(config.toConfig())
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun startSpan(
    name: String,
    identifier: String,
    timestamp: Double,
    parentIdentifier: String? = null,
    spanKind: String? = null,
    attributes: ReadableMap? = null,
    promise: Promise
  ) {
    // A null attributes map becomes an empty map, so the manager always receives a non-null map;
    // the same conversion is repeated in every method below.
    promise.wrapApiCall {
      val managerAttributes = attributes?.toAttributes() ?: emptyMap<String, Any>()
      otlpManager.startSpan(
        name,
        identifier,
        Date(timestamp.toLong()),
        parentIdentifier,
        spanKind,
        managerAttributes
      )
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun addEvent(
    name: String,
    identifier: String,
    timestamp: Double,
    attributes: ReadableMap? = null,
    promise: Promise
  ) {
    promise.wrapApiCall {
      val managerAttributes = attributes?.toAttributes() ?: emptyMap<String, Any>()
      // The span is looked up by identifier in the manager, so it must match the identifier passed
      // to startSpan.
      otlpManager.addEvent(name, identifier, Date(timestamp.toLong()), managerAttributes)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun endSpan(
    identifier: String,
    timestamp: Double,
    attributes: ReadableMap? = null,
    promise: Promise
  ) {
    promise.wrapApiCall {
      val managerAttributes = attributes?.toAttributes() ?: emptyMap<String, Any>()
      // The end timestamp is converted like the start one, dropping any fractional milliseconds.
      otlpManager.endSpan(identifier, Date(timestamp.toLong()), managerAttributes)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun emitLog(
    body: String,
    timestamp: Double,
    severity: Double,
    attributes: ReadableMap? = null,
    promise: Promise
  ) {
    promise.wrapApiCall {
      val managerAttributes = attributes?.toAttributes() ?: emptyMap<String, Any>()
      otlpManager.emitLog(
        body,
        Date(timestamp.toLong()),
        severity.toInt(),
        managerAttributes
      )
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun incrementCounter(name: String, attributes: ReadableMap? = null, promise: Promise) {
    promise.wrapApiCall {
      val managerAttributes = attributes?.toAttributes() ?: emptyMap<String, Any>()
      // Always adds exactly 1 through the long counter path, so JavaScript needs to pass no value.
      otlpManager.emitLongCounter(name, 1, managerAttributes)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun emitLongCounter(
    name: String,
    value: Double,
    attributes: ReadableMap? = null,
    promise: Promise
  ) {
    promise.wrapApiCall {
      // Rejects fractional input: 3.5 floors to 3.0, which differs from 3.5, so InvalidValueType
      // is thrown; 3.0 passes and becomes 3. NaN also fails this test, because NaN never equals
      // itself.
      if (floor(value) != value) {
        throw OtlpError.InvalidValueType
      }
      val managerAttributes = attributes?.toAttributes() ?: emptyMap<String, Any>()
      // Whole values outside the Int range are clamped by toInt, so 1e12 is sent as Int.MAX_VALUE.
      otlpManager.emitLongCounter(name, value.toInt(), managerAttributes)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun emitDoubleCounter(
    name: String,
    value: Double,
    attributes: ReadableMap? = null,
    promise: Promise
  ) {
    promise.wrapApiCall {
      val managerAttributes = attributes?.toAttributes() ?: emptyMap<String, Any>()
      // The double variants skip the whole-number check and pass the value unchanged.
      otlpManager.emitDoubleCounter(name, value, managerAttributes)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun emitLongHistogram(
    name: String,
    value: Double,
    attributes: ReadableMap? = null,
    promise: Promise
  ) {
    promise.wrapApiCall {
      // Same whole-number rule as emitLongCounter, applied before any histogram value is recorded.
      if (floor(value) != value) {
        throw OtlpError.InvalidValueType
      }
      val managerAttributes = attributes?.toAttributes() ?: emptyMap<String, Any>()
      otlpManager.emitLongHistogram(name, value.toInt(), managerAttributes)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun emitDoubleHistogram(
    name: String,
    value: Double,
    attributes: ReadableMap? = null,
    promise: Promise
  ) {
    promise.wrapApiCall {
      val managerAttributes = attributes?.toAttributes() ?: emptyMap<String, Any>()
      otlpManager.emitDoubleHistogram(name, value, managerAttributes)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun emitLongGauge(
    name: String,
    value: Double,
    attributes: ReadableMap? = null,
    promise: Promise
  ) {
    promise.wrapApiCall {
      // Same whole-number rule as emitLongCounter, applied before any gauge value is recorded.
      if (floor(value) != value) {
        throw OtlpError.InvalidValueType
      }
      val managerAttributes = attributes?.toAttributes() ?: emptyMap<String, Any>()
      otlpManager.emitLongGauge(name, value.toInt(), managerAttributes)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun emitDoubleGauge(
    name: String,
    value: Double,
    attributes: ReadableMap? = null,
    promise: Promise
  ) {
    promise.wrapApiCall {
      val managerAttributes = attributes?.toAttributes() ?: emptyMap<String, Any>()
      otlpManager.emitDoubleGauge(name, value, managerAttributes)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun forceFlush(promise: Promise) {
    promise.wrapApiCall {
      // The promise resolves once the manager's forceFlush call returns, whatever that call did
      // internally.
      otlpManager.forceFlush()
      promise.resolve(true)
    }
  }

  /**
   * Each call launches its own coroutine, and the promise is settled from inside it. A thrown
   * error is turned into a rejection (an OtlpError carries its errorMessage); the resolve calls sit
   * at the end of each block, so a thrown error skips them.
   */
  private fun Promise.wrapApiCall(function: suspend () -> Unit) {
    scope.launch {
      try {
        function()
      } catch (error: OtlpError) {
        // OtlpError must be caught before Exception so that its errorMessage is used; reversing
        // the order would send the generic message instead. Throwables that are not Exceptions are
        // not caught here, so their promise is never settled.
        this@wrapApiCall.reject("Unable to wrap API Call", error.errorMessage, error)
      } catch (error: Exception) {
        this@wrapApiCall.reject("Unable to wrap API Call", error.message, error)
      }
    }
  }
}
