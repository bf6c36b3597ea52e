// Stand-in for the IDE platform: tracers for the IDE's own OpenTelemetry scopes.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Tracer

data class Scope(val name: String, val parent: Scope? = null)

interface TelemetryManager {
  fun getTracer(scope: Scope): Tracer

  /** Writes out the metrics gathered so far; the host collects none here, so there is nothing to write. */
  fun forceFlushMetrics() {}

  companion object : TelemetryManager {
    @JvmStatic
    fun getInstance(): TelemetryManager = this

    override fun getTracer(scope: Scope): Tracer = GlobalOpenTelemetry.getTracer(scope.name)
  }
}
