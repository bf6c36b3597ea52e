// Stand-in for the IDE platform: the telemetry scope of remote development and span helpers.
package com.intellij.remoteDev.tracing

import com.intellij.platform.diagnostic.telemetry.Scope
import com.intellij.platform.diagnostic.telemetry.helpers.use
import io.opentelemetry.api.trace.Tracer

@JvmField
val RDCT: Scope = Scope("rdct")

/** A span that is started explicitly before the operation and ended after it. */
inline fun <T> Tracer.spanWithExplicitStart(name: String, operation: () -> T): T = spanBuilder(name).use { operation() }
