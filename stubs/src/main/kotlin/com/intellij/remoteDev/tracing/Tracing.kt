// Stand-in for the IDE platform: the telemetry scope of remote development and span helpers.
package com.intellij.remoteDev.tracing

import com.intellij.platform.diagnostic.telemetry.Scope
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.use
import io.opentelemetry.api.trace.Tracer

@JvmField
val RDCT: Scope = Scope("rdct")

/** A span that is started explicitly before the operation and ended after it. */
inline fun <T> Tracer.spanWithExplicitStart(name: String, operation: () -> T): T = spanBuilder(name).use { operation() }

private fun currentTimeNanos(): Long = System.currentTimeMillis() * 1_000_000

/** Now on the client's clock, for a client whose clock is [delta] nanoseconds ahead of the host's. */
fun currentTimeWithAdjustment(delta: Long): Long = currentTimeNanos() + delta

/** The clock of a client's request set, sent at [clientTimestamp] (nanoseconds on the client's clock). */
class RequestTelemetryData(clientTimestamp: Long) {
  val delta: Long = clientTimestamp - currentTimeNanos()

  fun deltaAdjustedTime(): Long = currentTimeWithAdjustment(delta)
}

fun rdctTracer(): Tracer = TelemetryManager.getTracer(RDCT)
