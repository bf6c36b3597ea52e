/*
 * Forwards backend telemetry spans to the controller client's telemetry model, and buffers them
 * while no controller session is registered. The telemetry side calls sendSpans.
 * MyRemoteClientSessionListener sets and clears the shared remoteAppSession under the same lock
 * that guards the buffer. The buffer is flushed on the first sendSpans call after a session is
 * set, before the new batch. Each batch is marshalled to OTLP binary bytes on the calling thread
 * and fired on the UI thread within the session's lifetime.
 */
package com.jetbrains.rdserver.statistics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.platform.diagnostic.telemetry.impl.TelemetryReceivedListener
import com.jetbrains.rd.ide.model.getTelemetryModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.getProtocol
import io.opentelemetry.exporter.internal.otlp.traces.TraceRequestMarshaler
import io.opentelemetry.sdk.trace.data.SpanData
import java.io.ByteArrayOutputStream

/**
 * Sends spans from the backend to the controller client.
 *
 * Spans received while no controller session is available are buffered and sent once one is.
 */
private class BackendSpanExporter : TelemetryReceivedListener {
  companion object {
    private val LOG: Logger = Logger.getInstance(BackendSpanExporter::class.java)

    /**
     * Lives in the companion, so it is shared by every instance. It is only read or changed while
     * holding lock.
     */
    private val collectedSpans: MutableList<SpanData> = mutableListOf()
    private val lock = Object()
    /**
     * Null until a controller session initializes, and set back to null when that session's
     * lifetime terminates.
     */
    private var remoteAppSession: ClientAppSession? = null

    /**
     * Marshalling failures are logged rather than thrown. The send is launched on the session's
     * lifetime, so it is tied to that session.
     */
    private fun sendCollectedSpans(appSession: ClientAppSession, spans: Collection<SpanData>) {
      runCatching {
        val outputStream = ByteArrayOutputStream()
        val marshaller = TraceRequestMarshaler.create(spans)
        marshaller.writeBinaryTo(outputStream)

        appSession.lifetime.launchOnUi {
          val protocol = appSession.getProtocol()
          val telemetryModel = protocol.getTelemetryModel()
          val tracesData = outputStream.toByteArray()
          telemetryModel.telemetryToClient.fire(tracesData)
        }
      }.getOrLogException(LOG)
    }
  }

  override fun sendSpans(spanData: Collection<SpanData>) {
    synchronized(lock) {
      val appSession = remoteAppSession
      if (appSession != null) {
        if (collectedSpans.isNotEmpty()) {
          // Buffered spans go out as their own batch ahead of the new ones.
          sendCollectedSpans(appSession, collectedSpans.toMutableList())
          collectedSpans.clear()
        }
        sendCollectedSpans(appSession, spanData)
      }
      else {
        collectedSpans.addAll(spanData)
      }
    }
  }

  internal class MyRemoteClientSessionListener : RemoteClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      // Only the controller session receives spans; other sessions are ignored.
      if (!session.isController) return

      synchronized(lock) {
        remoteAppSession = session
      }

      lifetime.onTermination {
        synchronized(lock) {
          // Clears only if this session is still the registered one, so a newer controller session
          // set meanwhile is kept.
          if (remoteAppSession == session) {
            remoteAppSession = null
          }
        }
      }
    }
  }
}
