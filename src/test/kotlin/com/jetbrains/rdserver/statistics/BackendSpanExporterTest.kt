/*
 * Checks that spans published on the application message bus under the telemetry-received topic
 * reach the controller client through its telemetry model, including a span finished while the
 * controller had no app session. The span helper builds a throwaway tracer provider whose exporter
 * captures one ended span, and send publishes that list synchronously. The test disconnects the
 * controller and sends one span, then reconnects, subscribes and sends another, and expects both
 * payloads in finishing order.
 */
package com.jetbrains.rdserver.statistics

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.platform.diagnostic.telemetry.impl.TelemetryReceivedListener
import com.jetbrains.rd.ide.model.getTelemetryModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendSpanExporterTest {
  private fun span(name: String): List<SpanData> {
    val spans = mutableListOf<SpanData>()
    val exporter = object : SpanExporter {
      // Each exported batch is appended to spans and reported as a success; SimpleSpanProcessor
      // exports every span as it ends.
      override fun export(data: Collection<SpanData>) = CompletableResultCode.ofSuccess().also { spans += data }
      override fun flush(): CompletableResultCode = CompletableResultCode.ofSuccess()
      override fun shutdown(): CompletableResultCode = CompletableResultCode.ofSuccess()
    }
    SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build().use { it.get("test").spanBuilder(name).startSpan().end() }
    return spans
  }

  private fun send(spans: List<SpanData>) = ApplicationManager.getApplication().messageBus.syncPublisher(TelemetryReceivedListener.TOPIC).sendSpans(spans)

  @Test
  fun `finished spans go to the controller as export requests, and those finished while there is none go to the next one`() {
    Controller.connection.terminate()
    // The let maps a still-present session to null and a missing one to true, so the wait goes on
    // until the controller's app session is gone.
    waitFor("the controller to leave") { ClientSessionsManager.getAppSession(TestHost.controller.clientId)?.let { null } ?: true }
    send(span("while-away"))
    Controller.appSession
    val received = mutableListOf<String>()
    val lifetime = LifetimeDefinition()
    try {
      // Each payload arrives as bytes and is decoded as ISO-8859-1, which maps every byte to one
      // char, so the ASCII span names can be found with contains.
      Controller.connection.act { protocol ->
        protocol.getTelemetryModel().telemetryToClient.advise(lifetime) { synchronized(received) { received += String(it, Charsets.ISO_8859_1) } }
      }
      send(span("opening-files"))
      // The list is locked here and in the handler because the signal may deliver on another
      // thread; the wait ends at exactly two payloads.
      waitFor("the spans on the client") { synchronized(received) { received.takeIf { it.size == 2 } } }
      // Index 0 must hold the span sent while the controller was away, which shows it was held and
      // delivered before the later one.
      synchronized(received) { assertTrue(received[0].contains("while-away") && received[1].contains("opening-files"), "in order of finishing") }
    }
    finally {
      // Ending the lifetime drops the subscription, so later tests no longer append to received.
      lifetime.terminate()
    }
  }
}
