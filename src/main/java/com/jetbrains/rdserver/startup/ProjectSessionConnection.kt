/*
 * Runs one client's project-session connection under a tracing span, in a fixed order.
 * Pre-initialization listeners run on the EDT first. Then per-client extension messages start
 * flowing, and the code waits on the EDT until the solution is ready for extension registration.
 * Project services are then preloaded, and the project-loaded step runs on the EDT. Span events
 * mark the two middle milestones.
 */
package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager

import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sets up the project session. Runs inside the `rdct.host.NewConnection.project` OTel span. */
internal suspend fun CoroutineScope.connectProjectSession(
    appSession: RemoteAppSessionImpl,
    extListenerManager: PerClientProtocolExtListenerManager,
    projectSession: RemoteProjectSessionImpl,
    solution: Solution,
    publisher: RemoteClientSessionListener,
    lateProjectSessionLifetime: LifetimeDefinition
) {
    val span = TelemetryManager.getTracer(RDCT).spanBuilder("rdct.host.NewConnection.project").startSpan()
    try {
        // Makes the span current, so work started inside this block is recorded under it.
        withContext(Context.current().with(span).asContextElement()) {
            // Any modality lets this run even while a modal dialog is open, and the client id ties
            // the work to this client.
            withContext(
                Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement()
            ) {
                beforeProjectSessionInitialized(publisher, lateProjectSessionLifetime, projectSession)
            }
            span.addEvent("before.project.session.events.fired")

            // Message delivery is started before the readiness wait below.
            extListenerManager.startDeliveringMessages(projectSession, solution)
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                awaitReadyForExtsRegistration(solution)
            }

            span.addEvent("client.is.ready.for.exts.registration")
            // Passes the function's receiver scope rather than this withContext scope.
            projectSession.preloadServices(this@connectProjectSession)

            withContext(
                Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement()
            ) {
                projectIsLoaded(publisher, lateProjectSessionLifetime, projectSession, solution)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown ahead of the Throwable branch, so a cancelled connection is not marked as an
        // error.
        throw e
    } catch (t: Throwable) {
        span.setStatus(StatusCode.ERROR)
        throw t
    } finally {
        // Ends the span on success, cancellation and failure alike.
        span.end()
    }
}
