/*
 * Defines the fixed set of errors the telemetry layer throws. Each case is a singleton object
 * extending Throwable, so it can be thrown directly and matched exhaustively with when. Its fixed
 * text is held in errorMessage.
 */
package com.shopify.reactnative.open_telemetry.opentelemetry.error

sealed class OtlpError(val errorMessage: String) : Throwable() {
  object InvalidClientConfig : OtlpError("Invalid client config was provided")
  object MissingTraceConfig : OtlpError("OtlpTraceConfig was not provided")
  object MissingLogConfig : OtlpError("OtlpLogsConfig was not provided")
  object InvalidClientState :
      OtlpError("Invalid client state: ensure to setup the OtlpManager")
  object InvalidSpanId : OtlpError("Invalid span id is provided")
  object InvalidParentSpanId : OtlpError("Invalid parent span id is provided")
  object InvalidLogSeverityLevel : OtlpError("Invalid log severity level is provided")
  object InvalidValueType :
      OtlpError("Invalid value was provided for metric type")
  /**
   * Thrown when an update names an already active observable metric under a different metric type.
   */
  object InvalidObservableMetricType :
      OtlpError(
          "Invalid observable metric type, ensure that the metric type already " +
                  "active is the same as the metric type being updated"
      )
}
