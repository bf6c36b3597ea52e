/*
 * Marks a project session as loaded inside a telemetry span. Listeners are told that the project
 * session is initialized, and then the solution's isLoaded flag is set to true. The span always
 * ends, and only failures other than cancellation mark it as an error.
 */
package com.jetbrains.rdserver.startup

import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import io.opentelemetry.api.trace.StatusCode
import java.util.concurrent.CancellationException

internal fun projectIsLoaded(
  listener: RemoteClientSessionListener,
  definition: LifetimeDefinition,
  impl: RemoteProjectSessionImpl,
  solution: Solution,
) {
  val span = TelemetryManager.getTracer(RDCT).spanBuilder("rdct.host.NewConnection.project.is.loaded")
    .startSpan()
  try {
    span.makeCurrent().use {
      listener.projectSessionInitialized(definition, impl)
      // This is set after the listener returns, so if the listener throws, isLoaded is not set.
      solution.isLoaded.set(true)
    }
  }
  catch (e: CancellationException) {
    // cancellation does not mark the span as failed
    throw e   // re-throw
  }
  catch (e: Throwable) {
    span.setStatus(StatusCode.ERROR)
    throw e   // re-throw
  }
  finally {
    span.end()
  }
}
