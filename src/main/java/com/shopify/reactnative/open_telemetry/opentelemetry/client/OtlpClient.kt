/*
 * Wraps one OpenTelemetry SDK instance that exports metrics, and optionally logs and spans, over
 * OTLP HTTP, and offers calls that take plain maps, dates and names instead of SDK types.
 * Construction wires the providers from the config. After that, emit and span methods convert
 * attribute maps with convertToAttributes, merge in the matching config section's default
 * attributes and hand the data to the SDK, whose batch processors and periodic reader send it.
 * Spans stay in activeSpans between startSpan and endSpan under caller-chosen identifiers. Gauges
 * stay in activeObservableMetrics until the next metric collection reports and unregisters them.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.client

import com.shopify.reactnative.open_telemetry.opentelemetry.error.OtlpError

import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.logs.Logger
import io.opentelemetry.api.metrics.Meter
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement
import io.opentelemetry.api.metrics.ObservableLongMeasurement
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporter
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.logs.SdkLoggerProvider
import io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor
import io.opentelemetry.sdk.metrics.Aggregation
import io.opentelemetry.sdk.metrics.InstrumentSelector
import io.opentelemetry.sdk.metrics.InstrumentType
import io.opentelemetry.sdk.metrics.InstrumentValueType
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.View
import io.opentelemetry.sdk.metrics.export.AggregationTemporalitySelector
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader
import io.opentelemetry.sdk.metrics.internal.descriptor.Advice
import io.opentelemetry.sdk.metrics.internal.descriptor.InstrumentDescriptor
import io.opentelemetry.sdk.resources.Resource
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor

import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * config is read at construction and again on every emit. metricsConfig is always used, while the
 * nullable logsConfig and traceConfig decide whether a logger and a tracer are set up and whether
 * log and span calls succeed.
 */
class OtlpClient(
    internal val config: OtlpClientConfig,
) {
    /**
     * Builds the config from metrics settings only. exportInterval is in seconds, since
     * setupMetric passes it with TimeUnit.SECONDS. instrumentationName defaults to an empty
     * string, not null, so the ".*" fallback in init does not apply to it.
     */
    constructor(
        serviceName: String,
        environment: OtlpEnvironmentType,
        exportInterval: Long,
        instrumentationName: String? = "",
        defaultAttributes: Map<String, Any> = emptyMap(),
    ) : this(
        OtlpClientConfig(
            OtlpMetricsConfig(serviceName, environment, exportInterval, instrumentationName, defaultAttributes)
        )
    )

    /**
     * Built once in init and never replaced; meter, logger, tracer and forceFlush all reach the
     * providers through it.
     */
    internal val otlpSdk: OpenTelemetrySdk
    internal var meter: Meter
    /**
     * Stays null when logsConfig is absent; the log methods then fetch a logger from the provider
     * on each call.
     */
    internal var logger: Logger? = null
    internal var tracer: Tracer? = null
    /**
     * Spans started but not yet ended, keyed by caller identifier. A parent must still be here
     * when its child starts, and endSpan removes the entry.
     */
    private var activeSpans: ConcurrentHashMap<String, Span> = ConcurrentHashMap()
    /**
     * Guards activeObservableMetrics and each metric's samples across emit calls and the SDK's
     * collection callbacks, so a report, its removal and a new registration under the same name
     * cannot interleave.
     */
    private val activeObservableMetricLock = Any()
    /**
     * Gauges whose samples wait for the next collection, keyed by metric name. An entry lives from
     * the first emit for that name until its callback runs once.
     */
    private var activeObservableMetrics: ConcurrentHashMap<String, ActiveObservableMetric> = ConcurrentHashMap()

    companion object {
        // Upper bound on distinct attribute sets buffered for one gauge between collections.
        private const val MAX_PENDING_OBSERVABLE_GAUGE_SAMPLES = 128
        const val SDK_NAME: String = "opentelemetry-shopify-kotlin"
        const val SDK_VERSION: String = "1.0.0"
        const val SDK_LANGUAGE: String = "kotlin"

        // Copies supported entries into Attributes keyed by key.toString(): String, Boolean,
        // Double and Long scalars, and lists whose elements all share one of those types. Anything
        // else, such as Int, Float, null, nested maps or mixed lists, is silently dropped, so
        // {"a": 1} yields no attribute while {"a": 1L} yields a long attribute.
        fun <K, V> convertToAttributes(map: Map<K, V>): Attributes {
            val attributesBuilder = Attributes.builder()
            map.entries.forEach { (key, value) ->
                when (value) {
                    is String -> {
                        attributesBuilder.put(AttributeKey.stringKey(key.toString()), value)
                    }

                    is Boolean -> {
                        attributesBuilder.put(AttributeKey.booleanKey(key.toString()), value)
                    }

                    is Double -> {
                        attributesBuilder.put(AttributeKey.doubleKey(key.toString()), value)
                    }

                    is Long -> {
                        attributesBuilder.put(AttributeKey.longKey(key.toString()), value)
                    }

                    is List<*> -> {
                        // An empty list passes the first check, because all is true for no
                        // elements, and becomes an empty string array. A list such as [1.0, 2L]
                        // fails every branch and is dropped.
                        when {
                            value.all { it is String } -> {
                                attributesBuilder.put(
                                    AttributeKey.stringArrayKey(key.toString()), value as List<String>
                                )
                            }

                            value.all { it is Boolean } -> {
                                attributesBuilder.put(
                                    AttributeKey.booleanArrayKey(key.toString()), value as List<Boolean>
                                )
                            }

                            value.all { it is Double } -> {
                                attributesBuilder.put(
                                    AttributeKey.doubleArrayKey(key.toString()), value as List<Double>
                                )
                            }

                            value.all { it is Long } -> {
                                attributesBuilder.put(
                                    AttributeKey.longArrayKey(key.toString()), value as List<Long>
                                )
                            }

                            else -> Unit
                        }
                    }

                    else -> Unit
                }
            }
            return attributesBuilder.build()
        }
    }

    /**
     * The meter provider is built first because setupTrace takes it as an argument. Logger and
     * tracer providers are registered only when their config section exists.
     */
    init {
        val builder = OpenTelemetrySdk.builder()
        val meterProvider = setupMetric(config.metricsConfig)
        builder.setMeterProvider(meterProvider)

        config.logsConfig?.let {
            builder.setLoggerProvider(setupLog(it))
        }

        config.traceConfig?.let {
            builder.setTracerProvider(setupTrace(it, meterProvider))
        }

        otlpSdk = builder.build()
        // A null instrumentation name falls back to the scope name ".*". getLogRecordBuilder,
        // startSpan and emitLog repeat this fallback when they fetch a logger or tracer lazily.
        meter = otlpSdk.getMeter(config.metricsConfig.instrumentationName ?: ".*")
        config.logsConfig?.let {
            logger = otlpSdk.sdkLoggerProvider.get(it.instrumentationName ?: ".*")
        }
        config.traceConfig?.let {
            tracer = otlpSdk.sdkTracerProvider.get(it.instrumentationName ?: ".*")
        }
    }

    /**
     * Builds a meter provider that pushes all metrics to the environment's metrics endpoint every
     * exportInterval seconds. It prefers delta temporality, so each export carries only the change
     * since the previous one. Histograms get base-2 exponential buckets instead of explicit
     * bounds, and observable gauges get a plain view.
     */
    private fun setupMetric(config: OtlpMetricsConfig): SdkMeterProvider {
        // The custom attributes are merged onto the SDK default resource, and on a shared key such
        // as service.name the configured value wins.
        val resource = Resource.getDefault()
            .merge(
                Resource.create(
                    Attributes.of(
                        AttributeKey.stringKey("service.name"), config.serviceName,
                        AttributeKey.stringKey("telemetry.sdk.name"), SDK_NAME,
                        AttributeKey.stringKey("telemetry.sdk.version"), SDK_VERSION,
                        AttributeKey.stringKey("telemetry.sdk.language"), SDK_LANGUAGE,
                        AttributeKey.stringKey("resource.deployment.environment"),
                        config.environment.getDeploymentEnvironment(),
                    )
                )
            )

        return SdkMeterProvider.builder().registerMetricReader(
            PeriodicMetricReader.builder(
                OtlpHttpMetricExporter.builder()
                    .setAggregationTemporalitySelector(AggregationTemporalitySelector.deltaPreferred())
                    .setEndpoint(config.environment.getMetricsEndpoint()).build()
            ).setInterval(config.exportInterval, TimeUnit.SECONDS).build(),
        ).registerView(
            InstrumentSelector.builder().setType(InstrumentType.HISTOGRAM).build(),
            View.builder().setAggregation(Aggregation.base2ExponentialBucketHistogram()).build()
        ).registerView(
            InstrumentSelector.builder().setType(InstrumentType.OBSERVABLE_GAUGE).build(),
            View.builder().build()
        ).setResource(resource).build()
    }

    /**
     * Uses the same resource attributes as setupMetric, taken from the logs config. Records are
     * batched for the logs endpoint; schedule delay and export timeout are read as seconds, and
     * queue and batch sizes as record counts.
     */
    private fun setupLog(config: OtlpLogsConfig): SdkLoggerProvider {
        val resource = Resource.getDefault()
            .merge(
                Resource.create(
                    Attributes.of(
                        AttributeKey.stringKey("service.name"), config.serviceName,
                        AttributeKey.stringKey("telemetry.sdk.name"), SDK_NAME,
                        AttributeKey.stringKey("telemetry.sdk.version"), SDK_VERSION,
                        AttributeKey.stringKey("telemetry.sdk.language"), SDK_LANGUAGE,
                        AttributeKey.stringKey("resource.deployment.environment"),
                        config.environment.getDeploymentEnvironment(),
                    )
                )
            )

        val logProcessor = BatchLogRecordProcessor.builder(
            OtlpHttpLogRecordExporter.builder()
                .setEndpoint(config.environment.getLogsEndpoint())
                .build()
        ).setScheduleDelay(config.logScheduleDelay.toLong(), TimeUnit.SECONDS)
            .setExporterTimeout(config.logExportTimeout.toLong(), TimeUnit.SECONDS)
            .setMaxQueueSize(config.logMaxQueueSize)
            .setMaxExportBatchSize(config.logMaxExportBatchSize)
            .build()

        return SdkLoggerProvider.builder()
            .setResource(resource)
            .addLogRecordProcessor(logProcessor)
            .build()
    }

    /**
     * Mirrors setupLog for spans: same resource attributes from the trace config, with a batch
     * processor sending to the trace endpoint and delay and timeout in seconds.
     */
    private fun setupTrace(config: OtlpTraceConfig, meterProvider: SdkMeterProvider): SdkTracerProvider {
        val resource = Resource.getDefault()
            .merge(
                Resource.create(
                    Attributes.of(
                        AttributeKey.stringKey("service.name"), config.serviceName,
                        AttributeKey.stringKey("telemetry.sdk.name"), SDK_NAME,
                        AttributeKey.stringKey("telemetry.sdk.version"), SDK_VERSION,
                        AttributeKey.stringKey("telemetry.sdk.language"), SDK_LANGUAGE,
                        AttributeKey.stringKey("resource.deployment.environment"),
                        config.environment.getDeploymentEnvironment(),
                    )
                )
            )

        val traceProcessor = BatchSpanProcessor.builder(
            OtlpHttpSpanExporter.builder()
                .setEndpoint(config.environment.getTraceEndpoint())
                .build()
        ).setScheduleDelay(config.traceScheduleDelay.toLong(), TimeUnit.SECONDS)
            .setExporterTimeout(config.traceExportTimeout.toLong(), TimeUnit.SECONDS)
            .setMaxQueueSize(config.traceMaxQueueSize)
            .setMaxExportBatchSize(config.traceMaxExportBatchSize)
            .build()

        return SdkTracerProvider.builder()
            .setResource(resource)
            .addSpanProcessor(traceProcessor)
            .build()
    }

    /**
     * Throws before touching the SDK when no logs config exists. Otherwise it returns a fresh SDK
     * record builder wrapped with the log default attributes, for the caller to fill and emit.
     */
    @Throws(OtlpError.MissingLogConfig::class)
    fun getLogRecordBuilder(): ShopifyLogRecord {
        val config = config.logsConfig ?: throw OtlpError.MissingLogConfig
        val logger = this.logger
            ?: otlpSdk.sdkLoggerProvider.get(config.instrumentationName ?: ".*")
        return ShopifyLogRecord(logger.logRecordBuilder(), config.defaultAttributes)
    }

    /**
     * Starts a span and records it under identifier so later addEvent and endSpan calls can find
     * it. If parentIdentifier is given, that span must still be active, or InvalidParentSpanId is
     * thrown before any span starts. Starting twice with one identifier replaces the stored span,
     * and the map then holds only the newer one.
     */
    @Throws(OtlpError.MissingTraceConfig::class, OtlpError.InvalidParentSpanId::class)
    fun startSpan(
        name: String,
        identifier: String,
        timestamp: Date,
        parentIdentifier: String? = null,
        spanKind: SpanKind,
        attributes: Map<String, Any?>,
    ) {
        val config = config.traceConfig ?: throw OtlpError.MissingTraceConfig
        val tracer = this.tracer
            ?: otlpSdk.sdkTracerProvider.get(config.instrumentationName ?: ".*")

        // Only the caller's attributes are set at start; the trace default attributes are added in
        // endSpan.
        val attributes = convertToAttributes(attributes)
        val context = Context.current()
        // setNoParent makes the span a root even when a span is current on the calling thread.
        // setParent below replaces that choice when a parent identifier is given.
        val spanBuilder = tracer.spanBuilder(name)
            .setStartTimestamp(timestamp.toInstant())
            .setSpanKind(spanKind)
            .setAllAttributes(attributes)
            .setNoParent()

        parentIdentifier?.let { parentId ->
            activeSpans[parentId]?.let { span ->
                spanBuilder.setParent(context.with(span))
            } ?: throw OtlpError.InvalidParentSpanId
        }

        val span = spanBuilder.startSpan()
        span.storeInContext(context)
        activeSpans[identifier] = span
    }

    /**
     * Attaches a timestamped event to an active span. An identifier that was never started, or has
     * already ended, throws InvalidSpanId.
     */
    @Throws(OtlpError.InvalidSpanId::class)
    fun addEvent(name: String, identifier: String, timestamp: Date, attributes: Map<String, Any?>) {
        activeSpans[identifier]?.let { span ->
            span.addEvent(name, convertToAttributes(attributes), timestamp.toInstant())
        } ?: throw OtlpError.InvalidSpanId
    }

    @Throws(OtlpError.InvalidSpanId::class, OtlpError.MissingTraceConfig::class)
    fun endSpan(identifier: String, timestamp: Date, attributes: Map<String, Any?>) {
        // The span is looked up before the config, so an unknown identifier reports InvalidSpanId
        // even when tracing is unconfigured.
        val span = activeSpans[identifier] ?: throw OtlpError.InvalidSpanId
        val traceConfig = config.traceConfig ?: throw OtlpError.MissingTraceConfig
        // In the merged map the default attributes win on duplicate keys, because the right side
        // of + overrides. For example, {"env": "a"} + {"env": "b"} sets env to b.
        span.setAllAttributes(convertToAttributes(attributes + traceConfig.defaultAttributes))
        span.end(timestamp.toInstant())
        // Removing the entry makes later addEvent or endSpan calls with this identifier throw
        // InvalidSpanId, and frees the identifier for a new span.
        activeSpans.remove(identifier)
    }

    /**
     * Emits one record whose timestamp and observed timestamp are both the given date. The
     * severity is mapped through toOpenTelemetrySeverity, and the log defaults override caller
     * attributes with the same key.
     */
    @Throws(OtlpError.MissingLogConfig::class)
    fun emitLog(
        body: String,
        timestamp: Date,
        severity: LogSeverity,
        attributes: Map<String, Any?>,
    ) {
        val config = config.logsConfig
            ?: throw OtlpError.MissingLogConfig
        val attributes = convertToAttributes(attributes + config.defaultAttributes)
        val logger = logger
            ?: otlpSdk.sdkLoggerProvider.get(config.instrumentationName ?: ".*")
        logger.logRecordBuilder()
            .setBody(body)
            .setAllAttributes(attributes)
            .setSeverity(severity.toOpenTelemetrySeverity())
            .setTimestamp(timestamp.toInstant())
            .setObservedTimestamp(timestamp.toInstant())
            .emit()
    }

    /**
     * Each metric call asks the meter for the instrument by name again and records a single value.
     * The Int is widened to Long.
     */
    fun emitLongCounterMetric(name: String, value: Int, attributes: Map<String, Any?>) {
        val attributes = convertToAttributes(attributes + config.metricsConfig.defaultAttributes)
        meter.counterBuilder(name).build()
            .add(value.toLong(), attributes)
    }

    fun emitDoubleCounterMetric(name: String, value: Double, attributes: Map<String, Any?>) {
        val attributes = convertToAttributes(attributes + config.metricsConfig.defaultAttributes)
        meter.counterBuilder(name).ofDoubles().build()
            .add(value, attributes)
    }

    /**
     * Recorded through the base-2 exponential histogram view registered in setupMetric.
     */
    fun emitLongHistogram(name: String, value: Int, attributes: Map<String, Any?>) {
        val attributes = convertToAttributes(attributes + config.metricsConfig.defaultAttributes)
        meter.histogramBuilder(name).ofLongs().build()
            .record(value.toLong(), attributes)
    }

    fun emitDoubleHistogram(name: String, value: Double, attributes: Map<String, Any?>) {
        val attributes = convertToAttributes(attributes + config.metricsConfig.defaultAttributes)
        meter.histogramBuilder(name).build()
            .record(value, attributes)
    }

    /**
     * Rejects a sample whose value type differs from the gauge already pending under the same
     * name. For example, emitDoubleGauge("x") while a long gauge "x" awaits collection throws
     * InvalidObservableMetricType.
     */
    @Throws(OtlpError.InvalidObservableMetricType::class)
    private fun validateObservableMetricType(
        activeMetric: ActiveObservableMetric,
        valueType: InstrumentValueType,
    ) {
        if (
            activeMetric.instrumentationDescriptor.type != InstrumentType.OBSERVABLE_GAUGE ||
            activeMetric.instrumentationDescriptor.valueType != valueType
        ) {
            throw OtlpError.InvalidObservableMetricType
        }
    }

    // New attribute sets are dropped once a gauge holds the maximum number of pending samples
    private fun storeObservableMetricSample(
        activeMetric: ActiveObservableMetric,
        attributes: Attributes,
        value: Any,
    ) {
        // An existing attribute set is always overwritten, so only the latest value per set is
        // reported; a new set is added only while below the limit. With 128 sets pending, a 129th
        // distinct set is ignored, while updates to the 128 existing sets still apply.
        if (
            activeMetric.samples.containsKey(attributes) ||
            activeMetric.samples.size < MAX_PENDING_OBSERVABLE_GAUGE_SAMPLES
        ) {
            activeMetric.samples[attributes] = ActiveObservableMetricSample(value, attributes)
        }
    }

    /**
     * Buffers a gauge value until the next metric collection. The first call for a name registers
     * an asynchronous gauge; later calls before that collection only add or overwrite samples. The
     * value is stored as an Int and the callback casts it back, so a sample of any other type is
     * skipped.
     */
    @Throws(OtlpError.InvalidObservableMetricType::class)
    fun emitLongGauge(name: String, value: Int, attributes: Map<String, Any?>) {
        val attributes = convertToAttributes(attributes + config.metricsConfig.defaultAttributes)
        synchronized(activeObservableMetricLock) {
            val activeMetric = activeObservableMetrics[name]
            if (activeMetric == null) {
                // Kept only so validateObservableMetricType can check the gauge's instrument type
                // and value type on later emits.
                val instrumentDescriptor = InstrumentDescriptor.create(
                    name,
                    "",
                    "",
                    InstrumentType.OBSERVABLE_GAUGE,
                    InstrumentValueType.LONG,
                    Advice.empty(),
                )
                // Reports the pending samples once, then unregisters the gauge
                val subscription = meter.gaugeBuilder(name).ofLongs().buildWithCallback { result: ObservableLongMeasurement ->
                    synchronized(activeObservableMetricLock) {
                        // If the entry is already absent when the callback runs, nothing is
                        // recorded.
                        activeObservableMetrics[name]?.let { activeMetric ->
                            activeMetric.samples.values.forEach {
                                (it.lastKnownValue as? Int)?.let { value ->
                                    result.record(value.toLong(), it.attributes)
                                }
                            }
                            // Closing inside the callback unregisters the gauge after this report.
                            // Removing the entry makes the next emit for this name register a
                            // fresh gauge, so each buffered sample is reported once.
                            activeMetric.subscription.close()
                            activeObservableMetrics.remove(name)
                        }
                    }
                }
                // The first sample is stored before the entry is published, all under the lock, so
                // the callback never sees the metric without it.
                val metric = ActiveObservableMetric(instrumentDescriptor, subscription)
                storeObservableMetricSample(metric, attributes, value)
                activeObservableMetrics[name] = metric
            } else {
                validateObservableMetricType(activeMetric, InstrumentValueType.LONG)
                storeObservableMetricSample(activeMetric, attributes, value)
            }
        }
    }

    /**
     * Follows the same flow as emitLongGauge for Double values; the callback reads samples back
     * with as? Double.
     */
    @Throws(OtlpError.InvalidObservableMetricType::class)
    fun emitDoubleGauge(name: String, value: Double, attributes: Map<String, Any?>) {
        val attributes = convertToAttributes(attributes + config.metricsConfig.defaultAttributes)
        synchronized(activeObservableMetricLock) {
            val activeMetric = activeObservableMetrics[name]
            if (activeMetric == null) {
                val instrumentDescriptor = InstrumentDescriptor.create(
                    name,
                    "",
                    "",
                    InstrumentType.OBSERVABLE_GAUGE,
                    InstrumentValueType.DOUBLE,
                    Advice.empty(),
                )
                // Reports the pending samples once, then unregisters the gauge
                val subscription = meter.gaugeBuilder(name).buildWithCallback { result: ObservableDoubleMeasurement ->
                    synchronized(activeObservableMetricLock) {
                        activeObservableMetrics[name]?.let { activeMetric ->
                            activeMetric.samples.values.forEach {
                                (it.lastKnownValue as? Double)?.let { value ->
                                    result.record(value, it.attributes)
                                }
                            }
                            // Unregisters after this single report, as in emitLongGauge, so the
                            // next emit for this name starts a new gauge.
                            activeMetric.subscription.close()
                            activeObservableMetrics.remove(name)
                        }
                    }
                }
                val metric = ActiveObservableMetric(instrumentDescriptor, subscription)
                storeObservableMetricSample(metric, attributes, value)
                activeObservableMetrics[name] = metric
            } else {
                validateObservableMetricType(activeMetric, InstrumentValueType.DOUBLE)
                storeObservableMetricSample(activeMetric, attributes, value)
            }
        }
    }

    /**
     * Flushes the queued metrics, logs and spans.
     */
    fun forceFlush() {
        // Each flush is started without waiting on the returned result codes, so exports may still
        // be running when this returns. Flushing the meter provider triggers a collection, which
        // also runs and unregisters any pending gauge callbacks.
        otlpSdk.sdkMeterProvider.forceFlush()
        otlpSdk.sdkLoggerProvider.forceFlush()
        otlpSdk.sdkTracerProvider.forceFlush()
    }
}
