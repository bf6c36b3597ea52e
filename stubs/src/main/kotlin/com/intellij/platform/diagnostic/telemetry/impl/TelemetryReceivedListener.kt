// Stand-in for the IDE platform: told of the spans the host's tracing has finished.
package com.intellij.platform.diagnostic.telemetry.impl

import com.intellij.util.messages.Topic
import io.opentelemetry.sdk.trace.data.SpanData

interface TelemetryReceivedListener {
  fun sendSpans(spanData: Collection<SpanData>)

  companion object {
    @JvmField
    @Topic.AppLevel
    val TOPIC: Topic<TelemetryReceivedListener> = Topic(TelemetryReceivedListener::class.java)
  }
}
