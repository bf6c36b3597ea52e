/*
 * Builds and wires up a per-client application session when a new connection wire arrives, and
 * tears it down in a fixed order when the wire ends. handleNewClientWire creates the session from
 * the client data, registers its components and services, and notifies RemoteClientSessionListener
 * subscribers on the EDT before and after setup. It uses two lifetimes: the early one is nested in
 * the wire lifetime, and the late one owns the registered sessions, listeners and subscriptions.
 * registerDefaultProject attaches a matching session to the default project, if there is one.
 */
package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAwareComponentManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DefaultProjectFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.DefaultProjectListener
import com.intellij.openapi.rd.attachAsChildTo
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.serviceContainer.getComponentManagerEx
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteDefaultProjectSession
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleNewClientWire(
  wireLifetime: Lifetime,
  clientData: SecureClientData,
  manager: RdServerConnectionManager,
  protocol: Protocol,
  wire: ICodeWithMeWire,
  scope: CoroutineScope
) {
  // The whole setup runs inside one span, so its duration covers everything up to the
  // appSessionInitialized notification.
  val tracer = TelemetryManager.getTracer(RDCT)
  // A short marker span is emitted when the connection starts
  tracer.spanBuilder("rdct.host.NewConnection.wire: started").startSpan().end()
  tracer.spanBuilder("rdct.host.NewConnection.wire").use {
    // Ends automatically when wireLifetime ends, and that starts the teardown below.
    val earlyAppSessionLifetime = wireLifetime.createNested()

    // Not nested in wireLifetime. It ends only when the early lifetime's termination handler calls
    // terminate, so the listener always runs before anything owned here is disposed.
    val lateAppSessionLifetime = LifetimeDefinition()

    // AppSession termination order:
    // - earlyAppSessionLifetime termination -> RemoteClientSessionListener.beforeAppSessionDestroyed
    // - then lateAppSessionLifetime is terminated, which disposes lateAppSessionDisposer
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(RemoteClientSessionListener.TOPIC)

    val appSession = RemoteAppSessionImpl(
      clientId = clientData.clientId,
      clientType = if (manager.isController(clientData)) ClientType.CONTROLLER else ClientType.GUEST,
      name = clientData.userName,
      protocol = protocol,
    )
    earlyAppSessionLifetime.onTermination {
      publisher.beforeAppSessionDestroyed(appSession)
      // The flag is set after subscribers are notified, so beforeAppSessionDestroyed sees a
      // session that is not yet marked as disposing.
      appSession.putUserData(DISPOSAL_STARTED, true)
      lateAppSessionLifetime.terminate()
    }

    // This disposable is disposed when lateAppSessionLifetime terminates. It owns the
    // ClientSessionsManager registration and the DefaultProjectListener subscription.
    val lateAppSessionDisposer = lateAppSessionLifetime.createNestedDisposable("RemoteAppSession-2-${clientData.clientId}")
    appSession.registerComponents()

    val extListenerManager = PerClientProtocolExtListenerManager(
      lifetime = lateAppSessionLifetime,
      appSession = appSession,
      protocol = protocol,
      endpoint = "IDE Backend",
    )

    service<ClientSessionsManager>().registerSession(lateAppSessionDisposer, appSession)

    appSession.preloadServices(scope)

    // ModalityState.any lets this block run on the EDT even while a modal dialog is showing, so
    // setup is not held back by open modal UI.
    withContext(Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement()) {
      beforeAppSessionInitialized(publisher, lateAppSessionLifetime, appSession)
    }


    // The value is the default project itself. Later replacements of it are handled by the
    // listener subscribed below.
    val defaultProjectDisposer = DefaultProjectFactory.getInstance().defaultProject
    if (defaultProjectDisposer != null) {
      registerDefaultProject(appSession, lateAppSessionLifetime, defaultProjectDisposer)
    }

    ApplicationManager.getApplication().messageBus
      .connect(lateAppSessionDisposer)
      .subscribe(DefaultProjectListener.TOPIC, AppSessionProjectListener(appSession, lateAppSessionLifetime))

    withContext(Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement()) {
      appSessionInitialized(publisher, lateAppSessionLifetime, appSession, manager, wire, protocol, extListenerManager)
    }
  }
}

internal fun registerDefaultProject(appSession: RemoteAppSessionImpl, lateAppSessionLifetime: LifetimeDefinition, defaultProjectDisposer: Project) {
  // If the default project's component manager is not client-aware, no per-client session is
  // created for it.
  val defaultProject = getComponentManagerEx(defaultProjectDisposer) as? ClientAwareComponentManager ?: return
  val defaultProjectSession = RemoteDefaultProjectSession(defaultProjectDisposer, defaultProject, appSession)
  defaultProjectSession.registerComponents()
  val defaultProjectImplDisposer = getComponentManagerEx(defaultProjectDisposer) as Disposable
  // The disposable is a child of the default project's component manager and is also tied to
  // lateAppSessionLifetime. Ending either one removes the registered default-project session.
  val disposable = Disposer.newDisposable(defaultProjectImplDisposer)
  disposable.attachAsChildTo(lateAppSessionLifetime)
  defaultProjectDisposer.service<ClientSessionsManager>().registerSession(disposable, defaultProjectSession)
}
