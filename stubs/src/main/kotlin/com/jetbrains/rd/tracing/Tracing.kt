// Stand-in for the protocol library's tracing: the trace context that travels with requests and responses.
package com.jetbrains.rd.tracing

import com.jetbrains.rd.ide.model.RdRequestHolder
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.context.Context

/** The trace context the client sent with the request; requests here carry none, so traces start at the root. */
fun RdRequestHolder.getRemoteContext(): Context = Context.root()

/** The context's trace headers, to send back with a response. */
fun Context.getTelemetryMap(): Map<String, String> {
  val headers = LinkedHashMap<String, String>()
  W3CTraceContextPropagator.getInstance().inject(this, headers) { carrier, key, value -> carrier?.put(key, value) }
  return headers
}

/** The headers as a response carries them: none when empty. */
fun Map<String, String>.toModel(): Map<String, String>? = takeIf { it.isNotEmpty() }
