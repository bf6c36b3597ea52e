package com.jetbrains.rdserver.statistics

import com.intellij.openapi.application.ApplicationManager
import com.intellij.platform.diagnostic.telemetry.impl.TelemetryReceivedListener
import com.jetbrains.rd.ide.model.getTelemetryModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import org.junit.jupiter.api.Test

class BackendSpanExporterTest {
  @Test
  fun `finished spans go to the controller as an export request`() {
    val spans = mutableListOf<SpanData>()
    val exporter = object : SpanExporter {
      override fun export(data: Collection<SpanData>) = CompletableResultCode.ofSuccess().also { spans += data }
      override fun flush(): CompletableResultCode = CompletableResultCode.ofSuccess()
      override fun shutdown(): CompletableResultCode = CompletableResultCode.ofSuccess()
    }
    SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build().use {
      it.get("test").spanBuilder("opening-files").startSpan().end()
    }
    Controller.appSession
    val received = mutableListOf<ByteArray>()
    val lifetime = LifetimeDefinition()
    try {
      Controller.connection.act { protocol -> protocol.getTelemetryModel().telemetryToClient.advise(lifetime) { synchronized(received) { received += it } } }
      ApplicationManager.getApplication().messageBus.syncPublisher(TelemetryReceivedListener.TOPIC).sendSpans(spans)
      waitFor("the spans on the client") { synchronized(received) { received.firstOrNull { String(it, Charsets.ISO_8859_1).contains("opening-files") } } }
    }
    finally {
      lifetime.terminate()
    }
  }
}
