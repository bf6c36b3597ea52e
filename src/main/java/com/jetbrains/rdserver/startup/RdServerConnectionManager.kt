/*
 * Accepts incoming client transports on the host, turns each into a secure wire, and then into a
 * per-client protocol through which the host's projects are published. handleNewTransport reads
 * the client identity from the TLS certificates and waits for a transport index frame. It then
 * lets TransportUpdater register the transport and answers with an acceptance or decline frame.
 * Next it either hands the transport to a stored wire or builds a new
 * SecureWireOverStreamTransport. A new wire is trusted through checkBeforeProtocolTrusted, by
 * auto-accept or by a CwmClientConnectionGroup decision; once CONNECTED, it gets a Protocol and is
 * stored in wireStorage keyed by ClientId. handleProjectSessions mirrors the shared projects set
 * into a client's solution model, with one project session per project lifetime, while subclasses
 * supply the acceptance, password, session-token and cleanup policies.
 */
package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.RecentProjectsManagerBase
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.WindowManagerImpl
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.platform.project.projectId
import com.intellij.platform.split.connection.base.SelfSignedCertificate
import com.intellij.platform.split.connection.impl.config.ConnectionConfiguration
import com.intellij.platform.split.connection.protocol.ConnectionState
import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import com.intellij.platform.split.connection.protocol.IPasswordAuthHandler
import com.intellij.platform.split.connection.protocol.PeerVisibleErrorCode
import com.intellij.platform.split.connection.protocol.WireConnectStatus
import com.intellij.platform.split.connection.protocol.channel.frame.FrameFactory
import com.intellij.platform.split.connection.protocol.channel.frame.TransportIndexFrame
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo
import com.intellij.platform.split.connection.protocol.wire.SecureWireOverStreamTransport
import com.intellij.platform.split.connection.protocol.wire.SessionTokenHandler
import com.intellij.platform.split.connection.protocol.wire.WireInfo
import com.intellij.platform.split.connection.protocol.wire.WireReuseStrategy
import com.intellij.platform.split.connection.protocol.wire.WireReuseUtil
import com.intellij.platform.split.connection.protocol.wire.storage.WireStorage
import com.intellij.platform.split.connection.protocol.wire.storage.WireStorageEntry
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.mac.foundation.MacUtil
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.ide.model.RdCodeWithMeProject
import com.jetbrains.rd.ide.model.RdLightProject
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RdSolutionCloseOptions
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.ide.model.getSolutionModel
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.ConcurrentViewableSet
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.BackendUserSettings
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.connection.CwmClientConnectionGroup
import com.jetbrains.rdserver.connection.transport.TransportUpdater
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.invariantSeparatorsPathString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.annotations.ApiStatus

/**
 * Session user-data flag read through hasDisposalStarted, which passes false as the default, so a
 * session that never had the flag set reads as false.
 */
internal val DISPOSAL_STARTED: Key<Boolean?> = Key.create<Boolean?>("rd.session.disposal.started")

/**
 * Stored in the project's user data, so a project that never had it set reads as false;
 * openSolution uses it to choose between finding an existing solution in the model and building a
 * new one.
 */
@get:ApiStatus.Internal
@set:ApiStatus.Internal
var Project.isRdLightBackend: Boolean
  get() = getUserData(rdLightProjectKey) ?: false
  set(value) { putUserData(rdLightProjectKey, value) }

val ClientAppSession.hasDisposalStarted: Boolean?
  get() = DISPOSAL_STARTED.get(this, false)

private val rdLightProjectKey = Key<Boolean>("rd.project.lightProject.backend")

/**
 * The constructor lifetime parents wireStorage and the document-save and client-handling
 * coroutines; scheduleWireExpirationCheck is only forwarded to WireStorage when it is first
 * created.
 */
@ApiStatus.Internal
abstract class RdServerConnectionManager(
    private val lifetime: Lifetime,
    val hostCertificate: Lazy<SelfSignedCertificate.SelfSignedCertificateData>,
    scheduleWireExpirationCheck: Boolean,
) {
    // Written when a wire reaches CONNECTED, with an entry bound to that wire's lifetime and read
    // by shouldAutoAccept; a later connection with the same ClientId overwrites the entry.
    protected val autoAcceptedClients: MutableMap<ClientId, AutoAcceptedClient> = HashMap()

    // Pins are stored by client fingerprint when a new wire reports a certificate and pin, and are
    // purged once checkBeforeProtocolTrusted reaches a decision.
    protected val pinHolder = PinHolder()
    // Viewed by handleProjectSessions for every connected client, so adding a project opens a
    // solution for each client, and removing it ends that project's per-client lifetime.
    protected val projects = ConcurrentViewableSet<Project>()

    // Set once a client has opened its projects; later clients open all of them before requesting focus.
    private var projectsOpenedBefore = false

    // Keyed by client fingerprint; getWireGroup replaces an entry only for a newer certificate,
    // and removeGroup removes it only if the same instance is still mapped.
    private val clientWireGroups: ConcurrentHashMap<String, CwmClientConnectionGroup> = ConcurrentHashMap()

    // Stored wires
    val wireStorage: WireStorage by lazy {
        // Created on first access, under a lifetime nested in the manager's lifetime, so
        // terminating the manager also ends the storage.
        val lifetime = lifetime.createNested()
        val retentionTimeout = ConnectionConfiguration.getWireLifetimeTimeout(AppMode.isRemoteDevHost()).value
        // Converts the configured Kotlin duration to java.time, for example 90 seconds becomes
        // Duration.ofSeconds(90, 0), with the nanosecond part carried over.
        val retentionPeriod = retentionTimeout.toComponents { s, ns -> Duration.ofSeconds(s, ns.toLong()) }

        WireStorage(
            lifetime,
            checkSuspendFromTimerEnabled = true,
            scheduleWireExpirationCheck = scheduleWireExpirationCheck,
            retentionPeriod = retentionPeriod,
        )
    }

    abstract fun isSessionAccepted(sessionId: String?): Boolean
    internal abstract fun askForConfirmationIfNeeded(
        id: String,
        clientData: SecureClientData,
        wire: ICodeWithMeWire,
        futureToComplete: CompletableFuture<ClientAcceptState>
    )

    // Called once per new wire; the same handler goes to the wire and the trust check, and a null
    // result makes getWireGroup create the group as not password-protected.
    protected abstract fun createPasswordHandler(): IPasswordAuthHandler?
    internal abstract fun isController(clientData: SecureClientData): Boolean
    // Called each time a wire reaches CONNECTED, before that wire's auto-accept entry is written
    // and before the storage lookup.
    protected abstract fun terminateObsoleteConnections(clientId: ClientId)
    // Called once per new wire, and the result is passed straight to the
    // SecureWireOverStreamTransport constructor.
    protected abstract fun createSessionTokenHandler(): SessionTokenHandler?

    suspend fun handleNewTransport(
        lifetime: Lifetime,
        transportInfo: TransportInfo,
        scheduler: IScheduler,
        autoAcceptConnection: Boolean = false
    ) {
        LOG.info("Handle new transport: ${transportInfo.name}")

        // SecureClientData throws on a malformed certificate chain, so such a transport fails
        // here, before any frame is read or sent.
        val clientData = getClientDataFromTransport(transportInfo)
        val clientId = clientData.clientId

        LOG.info("Get client id from transport: ${clientId.value}")

        // The index frame has to arrive before TransportUpdater sees the transport, because the
        // index is assigned to transportInfo first.
        val transportIndex = receiveTransportIndex(clientId, transportInfo)
        transportInfo.assignTransportIndex(transportIndex)

        // A missing service is turned into a RuntimeException that names the class loader and
        // current client, instead of continuing with null.
        val transportUpdater = ApplicationManager.getApplication().getService(TransportUpdater::class.java)
            ?: throw RuntimeException("Cannot find service ${TransportUpdater::class.java.name} (classloader=${TransportUpdater::class.java.classLoader}, client=${ClientId.currentOrNull})")
        val updateResult = transportUpdater.update(clientId, transportInfo)

        LOG.info("Update result for transport <${transportInfo.name}> succeeded: ${updateResult.isUpdated}, error: ${updateResult.errorMessage}")

        // A refused update gets a decline frame and an asynchronous close, and no wire is created
        // or touched.
        if (updateResult.isUpdated.not()) {
            LOG.info("Client (id: ${clientId.value}) close transport: ${transportInfo.name} with reason: ${updateResult.errorMessage}")

            declineTransport(transportInfo)
            LOG.info("Client (id: ${clientId.value}) close transport: ${transportInfo.name}")

            closeTransport(transportInfo)
            return
        }

        // Accept transport before defining if it should have a new wire
        acceptTransport(transportInfo)

        // Runs before strategy negotiation, which consults the same storage for this ClientId.
        wireStorage.resetWireSuspend(clientId)

        // A null strategy means neither reuse nor a new wire was agreed, so the already accepted
        // transport is just closed.
        val wireReuseStrategy = WireReuseUtil.negotiateWireReuseStrategy(clientId, wireStorage, transportInfo)
        LOG.info("${transportInfo.name} Proceed with wire strategy: ${wireReuseStrategy?.name}")

        when (wireReuseStrategy) {
            is WireReuseStrategy.NewWire -> handleNewWire(lifetime, transportInfo, clientData, scheduler, autoAcceptConnection)
            is WireReuseStrategy.ExistingWire -> handleExistingWire(transportInfo, wireReuseStrategy.wire)
            null -> {
                closeTransport(transportInfo)
            }
        }
    }

    // Waits for at most the configured system-frame timeout; both a timeout and any frame other
    // than TransportIndexFrame end in IllegalStateException, which propagates out of
    // handleNewTransport.
    private suspend fun receiveTransportIndex(clientId: ClientId, transportInfo: TransportInfo): Int {
        val timeout = ConnectionConfiguration.getTransportReceiveSystemFrameTimeout().value
        val systemFrame = withTimeoutOrNull(timeout) {
            val systemFrame = transportInfo.receiveTransportFrame()
            systemFrame
        } ?: error("Timeout waiting for transport index frame after: ${timeout}")

        when (systemFrame) {
            is TransportIndexFrame -> {
                val transportIndex = systemFrame.transportIndex
                LOG.info("Client (id: ${clientId.value}) received new transport: ${transportInfo.name} with index: <${transportIndex}>")

                return transportIndex
            }
            else -> {
                error("Expected to get <TransportIndexFrame>, but got: <$systemFrame>")
            }
        }
    }

    // Only swaps the transport under a stored wire; the wire's protocol, lifetime and storage
    // entry are kept as they are.
    private fun handleExistingWire(
        transportInfo: TransportInfo,
        wire: ICodeWithMeWire
    ) {
        LOG.info("Wire (id: ${wire.id}) Replace transport for wire")
        wire.replaceTransport(transportInfo)
    }

    // The wire id is derived from the ClientId, for example client "ab12-x" gets "Wire-ab12-x".
    private fun handleNewWire(lifetime: Lifetime, transportInfo: TransportInfo, clientData: SecureClientData, scheduler: IScheduler, autoAcceptConnection: Boolean) {
        LOG.info("${transportInfo.name} Create a new Wire on a new transport for a client")
        val id = "Wire-${clientData.clientId.value}"

        createServerOnTransport(lifetime, transportInfo, scheduler, id, clientData, autoAcceptConnection)
    }

    // Sends a transport acceptance frame carrying false, which handleNewTransport sends when the
    // transport update is refused.
    private fun declineTransport(transportInfo: TransportInfo) {
        LOG.info("${transportInfo.name} Send status: DECLINED")

        transportInfo.transport.send(
            FrameFactory.createTransportAcceptanceFrame(false)
        )
    }

    // Sends the same kind of frame with true; handleNewTransport sends it before wire reuse is
    // negotiated.
    private fun acceptTransport(transportInfo: TransportInfo) {
        LOG.info("${transportInfo.name} Send status: ACCEPTED")

        val transportAcceptanceSystemFrame = FrameFactory.createTransportAcceptanceFrame(true)
        transportInfo.transport.send(transportAcceptanceSystemFrame)
    }

    private fun createServerOnTransport(
        lifetime: Lifetime,
        transportInfo: TransportInfo,
        scheduler: IScheduler,
        id: String,
        clientData: SecureClientData,
        autoAcceptConnection: Boolean = false
    ) {
        // One password handler is created per wire and shared by the wire and the trust-check
        // lambda, so PASSWORD_REQUIRED can bind it to the client.
        val passwordHandler = createPasswordHandler()
        // Everything tied to this wire (state listener, protocol, stats registration) lives on
        // this nested lifetime, and the definition itself is handed to wireStorage.
        val wireLifetimeDef = lifetime.createNested()
        val wireLifetime = wireLifetimeDef.lifetime
        val clientId = clientData.clientId
        val sessionTokenHandler = createSessionTokenHandler()
        // The first lambda is the wire's trust check, fed with the peer certificate data; the
        // second records the pin for that certificate's fingerprint in pinHolder.
        val wire = SecureWireOverStreamTransport(
            wireLifetime,
            scheduler,
            id,
            clientId,
            transportInfo,
            true,
            { d ->
                checkBeforeProtocolTrusted(this, SecureClientData(d), autoAcceptConnection, passwordHandler)
            },
            { certificate, pin ->
                val secureClientData = SecureClientData(certificate)
                pinHolder.assignPin(secureClientData.clientFingerprint, pin)
            },
            passwordHandler,
            sessionTokenHandler,
        )

        // Throws IllegalArgumentException when storage still holds a wire for this ClientId; the
        // check runs after the wire is built but before any state listener is attached.
        require(!wireStorage.containsWire(clientData.clientId)) {
            "Wire still exist in Wire Storage for client: ${clientData.clientId.value}"
        }

        // The wire's connection state drives everything after construction; the previous state is
        // ignored and only the new value n is examined.
        wire.connectionState.adviseWithPrev(wireLifetime) { _, n ->
            LOG.info("Wire (id: $id) Handle Host Wire state: <$n>")
            when (n) {
                is ConnectionState.NOT_CONNECTED -> {}

                is ConnectionState.CONNECTED -> {
                    LOG.info("Wire (id: $id) Wire got connected state. Proceed with connection.")
                    // A CONNECTED notification can still arrive after the lifetime is terminated,
                    // and in that case nothing is attached or stored.
                    if (wireLifetime.isNotAlive) {
                        LOG.info("Wire (id: $id) Wire lifetime has been terminated. Skip further connection.")
                        return@adviseWithPrev
                    }

                    // Older connections of this client are dropped before the new wire is attached
                    // or looked up in storage.
                    terminateObsoleteConnections(clientData.clientId)

                    autoAcceptedClients[clientData.clientId] = AutoAcceptedClient(wireLifetime)

                    // A missing entry leads to a new protocol and a storage entry; an existing
                    // entry only resumes message delivery on this wire, and an entry for a
                    // different wire is also logged as an error.
                    val existingWire = wireStorage.getWireOrNull(clientData.clientId)
                    if (existingWire == null) {
                        LOG.info("Wire (id: $id) New wire created. Attach server to wire")

                        // Attaching comes before storing, so the storage entry is only added after
                        // attachServerToWire returns.
                        attachServerToWire(wireLifetime, wire, clientData, scheduler)
                        addWireToStorage(wire, wireLifetimeDef, clientData.clientId)
                    } else {
                        if (existingWire.wireInfo.wire != wire) {
                            LOG.error("Two wires for the same ClientId (id: $id), isUnattended: ${AppMode.isRemoteDevHost()}")
                        }
                        wire.startDeliveringMessages()
                    }
                }

                is ConnectionState.DECLINED -> {
                    // DECLINED terminates the wire lifetime right away, which ends the listener
                    // and anything attached to it.
                    if (wireLifetime.isAlive) {
                        LOG.info("Wire (id: $id) Wire connection declined (how?), terminating its lifetime immediately with no delays.")
                        wireLifetimeDef.terminate()
                    }
                }

                is ConnectionState.CLOSED -> {
                    // CLOSED and FAULTED share the same handling: the stored entry is suspended,
                    // not terminated.
                    handleWireDisconnect(id, wireLifetime, wire)
                }

                is ConnectionState.FAULTED -> {
                    LOG.info("Wire (id: $id) Wire get failure state due to exception: ${n.throwable.message}")

                    handleWireDisconnect(id, wireLifetime, wire)
                }
            }
        }
    }

    // The storage entry owns the wire's LifetimeDefinition, so wireStorage can end the wire later.
    private fun addWireToStorage(wire: ICodeWithMeWire, wireLifetimeDef: LifetimeDefinition, clientId: ClientId) {
        val wireInfo = WireInfo(wire, wireLifetimeDef)
        val wireStorageEntry = WireStorageEntry(wireInfo)
        wireStorage.addWire(clientId, wireStorageEntry)
    }

    // Only an alive lifetime leads to suspension, so a close that follows DECLINED or other
    // termination changes nothing in storage.
    private fun handleWireDisconnect(
        wireId: String,
        wireLifetime: Lifetime,
        wire: ICodeWithMeWire
    ) {
        if (wireLifetime.isAlive) {
            LOG.info("Wire (id: $wireId) Wire connection is updated with non-alive state. Run Wire suspend logic.")

            wireStorage.suspendWire(wire.clientId)
        }
    }

    // Reads the pin recorded in pinHolder for this fingerprint.
    fun getPinString(clientFingerprint: String): String {
        return pinHolder.getPinString(clientFingerprint)
    }


    private fun prepareWireBeforeAttach(
        wireLifetime: Lifetime,
        wire: ICodeWithMeWire,
        clientId: ClientId,
    ) {
        // Non-alive states are ignored; EDT preparation and the macOS wake-up run only for states
        // ConnectionState.isAlive accepts.
        wire.connectionState.advise(wireLifetime) { state ->
            if (!ConnectionState.isAlive(state)) return@advise
            // Launched on the manager's lifetime rather than the wire's, on the EDT with the
            // client's ClientId in context, once for every alive state reported.
            lifetime.launch(Dispatchers.EDT + clientId.asContextElement()) {
                saveDocumentsOnEdt()
            }

            // On other systems only the document save happens.
            if (!SystemInfo.isMac)
                return@advise

            // The macOS wake-up runs only while the wire lifetime is still alive.
            wireLifetime.executeIfAlive {
                val wakeUp = MacUtil.wakeUpNeo("Guest ${clientId.value} is connected")
                wakeUp.run()
            }
        }
    }

    // Needs a transport on the wire; the preparation listener is attached before the lifetime
    // check, and nothing more is done for a terminated lifetime.
    private fun attachServerToWire(
        wireLifetime: Lifetime,
        wire: ICodeWithMeWire,
        clientData: SecureClientData,
        scheduler: IScheduler,
    ) {
        LOG.info("Wire (id: ${wire.id}) Attach server to wire")

        if (wire.transportInfo == null) {
            error("Unable to attach server to wire (id: ${wire.id}), because wire transport is undefined")
        }

        prepareWireBeforeAttach(wireLifetime, wire, clientData.clientId)

        if (wireLifetime.isNotAlive) {
            LOG.error("Trying to attach a server to a wire (id: ${wire.id}) with terminated lifetime")
            return
        }

        // The Protocol uses server-side identities, the caller's scheduler, and the wire lifetime,
        // so it ends together with the wire.
        val protocol = Protocol(
            "CodeWithMe-${wire.id}",
            Serializers(IdeRootMarshallersProvider),
            Identities(IdKind.Server),
            scheduler,
            wire,
            wireLifetime
        )

        // Stats registration is also bound to the wire lifetime.
        WireStatsRegistryService.getInstance().registerWire(wireLifetime, wire)
        LOG.info("Wire (id: ${wire.id}) Wire is registered.")

        handleNewClient(wireLifetime, wire, protocol, clientData)
    }

    // The client handling runs on IO under the manager's lifetime, while the wire lifetime is
    // passed in for the per-client work.
    private fun handleNewClient(
        wireLifetime: Lifetime,
        wire: ICodeWithMeWire,
        protocol: Protocol,
        clientData: SecureClientData
    ) {
        wireLifetime.onTermination {
            LOG.info("Wire (id: ${wire.id}) Wire lifetime has been terminated")
        }

        this.lifetime.launch(Dispatchers.IO) {
            handleNewClientWire(wireLifetime, clientData, this@RdServerConnectionManager, protocol, wire, this)
        }
    }

    // compute makes the check and replacement atomic per fingerprint; a strictly newer issuedOn
    // replaces the group. For example, existing 10:00 with incoming 10:05 creates a new group and
    // terminates the old one, while incoming 10:00 keeps the existing one.
    private fun getWireGroup(data: SecureClientData, passwordAuthHandler: IPasswordAuthHandler?): CwmClientConnectionGroup {
        var old: CwmClientConnectionGroup? = null
        val group = clientWireGroups.compute(data.clientFingerprint) { _, existing ->
            if (existing == null || existing.data.issuedOn < data.issuedOn) {
                if (LOG.isDebugEnabled) {
                    LOG.debug("New connection will override old group ${data.userName} (old ${existing?.data?.issuedOn} new ${data.issuedOn}")
                }
                old = existing
                CwmClientConnectionGroup(this, data, passwordAuthHandler != null)
            } else {
                // the stored group is not older than the incoming data, keep it
                existing
            }
        } ?: error("Failed to register wire group for client ${data.userName} - ${data.clientFingerprint}")
        // terminate the replaced group only after the map has been updated
        old?.terminateLifetime()
        return group
    }

    // Sets up project sessions for one client by viewing the shared projects set under the client
    // lifetime; each project gets its own solution, session and connection coroutine.
    internal fun handleProjectSessions(
        appSession: RemoteAppSessionImpl,
        lifetime: LifetimeDefinition,
        wire: ICodeWithMeWire,
        protocol: Protocol,
        extListenerManager: PerClientProtocolExtListenerManager,
    ) {
        val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(RemoteClientSessionListener.TOPIC)

        // The last opened project will handle focus request

        // All projects opened before focus request just should be opened
        var projectsToOpenBeforeFocusRequest: Int = if (projectsOpenedBefore) {
            // The counter is only nonzero when some earlier client already had projects opened;
            // for the first client, no focus request is sent at all.
            if (LOG.isTraceEnabled) {
                LOG.trace("handleNewClient: open ${projects.size} projects before requesting focus")
            }
            projects.size
        } else 0

        // Project whose window is focused once all projects are opened
        var activeProject: Project? = null

        // view runs for every project already in the set and for every later addition, each with a
        // lifetime that ends on removal or when the client lifetime ends.
        projects.view(lifetime.lifetime) { projectLifetime, project ->
            val tracer = TelemetryManager.getTracer(RDCT)
            val spanName = "rdct.host.NewConnection.protocol"
            tracer.spanBuilder("$spanName: started").startSpan().end()
            tracer.spanBuilder(spanName).use {
                LOG.info("Wire (id: ${wire.id}) Initializing protocol solution model for client")

                // Set on the first project handled for any client, which gives later clients a
                // nonzero count in the check above.
                projectsOpenedBefore = true

                // The temporary lifetime only covers openSolution, and allows background-thread
                // use of the protocol dispatcher while it runs.
                val solutionModel = Lifetime.using { solutionLifetime ->
                    protocol.scheduler.asRdDispatcher.allowBackgroundThreadAndSuppressPumping(solutionLifetime)
                    openSolution(projectLifetime, protocol.getSolutionModel(), project)
                }

                // Terminating the early lifetime notifies listeners before the session is destroyed
                //  and then terminates the late lifetime the session is registered with.
                val projectStartupLifetimeDef = projectLifetime.createNested()
                // Not nested in the project lifetime, so it ends only through
                // projectStartupLifetimeDef's termination, after listeners have been told.
                val projectEndLifetimeDef = LifetimeDefinition()

                val projectSession = RemoteProjectSessionImpl(
                    project as ProjectImpl,
                    solutionModel,
                    appSession
                )

                projectStartupLifetimeDef.onTermination {
                    publisher.beforeProjectSessionDestroyed(projectSession)
                    projectEndLifetimeDef.terminate()
                }

                // Components are registered before the session is handed to ClientSessionsManager.
                projectSession.registerComponents()

                val clientSessionManager = project.service<ClientSessionsManager>()
                // The session is registered with a disposable tied to the end lifetime, so it is
                // unregistered only after beforeProjectSessionDestroyed has fired.
                clientSessionManager.registerSession(projectEndLifetimeDef.lifetime.createNestedDisposable("RemoteProjectSession-2-" + appSession.clientId), projectSession)

                // Connecting runs on IO under the project lifetime, so removing the project
                // cancels it.
                projectLifetime.launch(Dispatchers.IO) {
                    connectProjectSession(appSession, extListenerManager, projectSession, solutionModel, publisher, projectEndLifetimeDef)
                }

                // Each project opened while the counter is nonzero decrements it. For example,
                // with 3 shared projects the focus request goes out after the third one.
                if (projectsToOpenBeforeFocusRequest != 0) {
                    projectsToOpenBeforeFocusRequest--

                    val recentProjectsManager = RecentProjectsManagerBase.getInstanceEx()
                    val projectPath = recentProjectsManager.getProjectPath(project)
                    // A project whose path does not match the last opened project never becomes
                    // active, and if none match, the focus request carries null.
                    if (projectPath?.invariantSeparatorsPathString == recentProjectsManager.lastOpenedProject ) {
                        if (LOG.isTraceEnabled) {
                            LOG.trace("handleNewClient: set active project to " + project + " to request focus")
                        }
                        activeProject = project
                    }

                    if (projectsToOpenBeforeFocusRequest == 0) {
                        if (LOG.isTraceEnabled) {
                            LOG.trace("handleNewClient: request focus for " + activeProject)
                        }
                        protocol.getSolutionModel().focusProjectWindow.set(activeProject?.getRdProjectId())
                    }
                }
            }
        }
    }

    /**
     * Returns the solution for [project] and binds it to [solutionModelLifetime]: the solution is
     * published in [solutionModel] while the lifetime is alive and closed when it terminates.
     */
    private fun openSolution(
        solutionModelLifetime: Lifetime,
        solutionModel: SolutionModel,
        project: Project
    ): Solution {
        // A light-backend project must already have its solution in the model with a matching
        // project id, and the model must have an RdLightProject description; otherwise an error is
        // raised.
        if (project.isRdLightBackend) {
            val rdProjectId = project.getRdProjectId()
            val solution = solutionModel.solutions.values.firstOrNull { it.projectId == rdProjectId } ?: error("Solution not found for IJ Light project")
            LOG.assertTrue(solution.solutionOpenStrategy.description is RdLightProject)
            RdServerWelcomeProjectUtils.setup(solution, project)

            solutionModelLifetime.bracketIfAlive(
                // The solution is already in the model
                { },
                { closeSolution(solution) })
            return solution
        } else {
            // Other projects get a newly built solution describing the host project, published
            // under the next id from a counter shared by all managers.
            val rdProjectId = project.getOrCreateRdProjectId()

            val hostProtocolProjectId = project.projectId().serializeToString()
            // The path falls back to an empty string when no project directory can be guessed.
            val hostProjectBasePath = ProjectUtil.guessProjectDir(project)?.path.orEmpty()
            val hostOsName = SystemInfoRt.OS_NAME
            val projectName = project.name
            val userName = BackendUserSettings.getHostUserName()
            val solution = Solution(
                rdProjectId,
                RdOpenSolution(
                    RdCodeWithMeProject(
                        name = projectName,
                        hostUserName = userName,
                        id = hostProtocolProjectId,
                        path = hostProjectBasePath,
                        hostOsName = hostOsName
                    ),
                    isRenamingSolution = false,
                ),
                emptyList()
            )
            RdServerWelcomeProjectUtils.setup(solution, project)

            val solutionId = solutionsIdFactory.getAndIncrement()
            solutionModelLifetime.bracketIfAlive(
                {solutionModel.solutions[solutionId] = solution},
                { closeSolution(solution) })

            return solution
        }
    }

    // Frame reuse is only read from WindowManagerImpl; any other WindowManager sends false.
    private fun closeSolution(solution: Solution) {
        val options = RdSolutionCloseOptions(
            (WindowManager.getInstance() as? WindowManagerImpl)?.frameReuseEnabled ?: false
        )
        solution.close.fire(options)
    }

    // True only when this ClientId has an entry and that entry's autoConnect returns true.
    fun shouldAutoAccept(data: SecureClientData) =
        autoAcceptedClients[data.clientId]?.autoConnect() == true

    // Removes the entry only if it still maps to this exact group, so a newer group that replaced
    // it under the same key is kept.
    internal fun removeGroup(group: CwmClientConnectionGroup) {
        if (LOG.isDebugEnabled) {
            LOG.debug("Removing group ${group.id} (${group.data.issuedOn})")
        }
        clientWireGroups.computeIfPresent(group.groupKey) { _, v ->
            if (v === group) null else v
        }
    }

    // At most one transport termination runs at a time.
    private val closeTransportDispatcher = Dispatchers.IO.limitedParallelism(1)

    private fun closeTransport(transportInfo: TransportInfo) {
        // Launched on the eternal lifetime, so the close still runs after the manager's lifetime
        // has ended.
        Lifetime.Eternal.launch(closeTransportDispatcher) {
            terminateTransport(transportInfo)
        }
    }

    // Returns normally only for ACCEPTED or PASSWORD_REQUIRED; every other outcome throws
    // PeerVisibleErrorCode, whose code is reported to the client.
    private fun checkBeforeProtocolTrusted(wire: SecureWireOverStreamTransport, clientData: SecureClientData, autoAcceptConnection: Boolean, passwordHandler: IPasswordAuthHandler?): WireConnectStatus {
        val fp = clientData.clientFingerprint
        val name = clientData.userName

        // The ClientId must begin with the fingerprint and a dash, for example fingerprint "F1"
        // needs a ClientId such as "F1-7"; otherwise an IllegalStateException is thrown.
        if (!clientData.clientId.value.startsWith("$fp-")) {
            error("Connection with client '$name' ($fp) protocol error: clientId does not start with client fingerprint")
        }
        // Auto-accept skips the connection group entirely, but still purges any stored pin.
        return if (autoAcceptConnection) {
            LOG.info("Auto accepted connection with client '$name'")
            pinHolder.purgeStoredPin(clientData.clientFingerprint)
            WireConnectStatus.ACCEPTED
        } else {
            val clientConnection = getWireGroup(clientData, passwordHandler)
            // Blocks the calling thread until the group's future completes, and !! throws if it
            // completes with null.
            val result = clientConnection.registerWire(wire, clientData).get()!!
            // The pin is purged whatever the group decided, before the result is interpreted.
            pinHolder.purgeStoredPin(clientData.clientFingerprint)
            when (result) {
                WireConnectStatus.ACCEPTED -> {
                    LOG.info("Connection with client '$name' ($fp) on wire ${wire.id} was accepted by user")
                }
                WireConnectStatus.USER_DECLINED ->  {
                    // no need to keep the wire here
                    LOG.info("Connection with client '$name' ($fp) on wire ${wire.id} was declined by user")
                    throw PeerVisibleErrorCode(WireConnectStatus.USER_DECLINED, "Declined by user")
                }
                WireConnectStatus.DECLINED -> {
                    // no need to keep the wire here
                    LOG.info("Connection with client '$name' ($fp) on wire ${wire.id} was closed in favor of another connection")
                    throw PeerVisibleErrorCode(WireConnectStatus.DECLINED, "Closed")
                }
                WireConnectStatus.GUEST_LIMIT_REACHED -> {
                    LOG.info("Connection with client '$name' ($fp) on wire ${wire.id} was declined due to guest limit")
                    throw PeerVisibleErrorCode(WireConnectStatus.GUEST_LIMIT_REACHED, "Guest limit reached")
                }
                // These statuses are not valid outcomes of a group decision, so the client is only
                // told about an internal error.
                WireConnectStatus.JOIN_PIN,
                WireConnectStatus.SESSION_TOKEN -> {
                    LOG.info("Connection with client '$name' ($fp) on wire ${wire.id} received a bad accept value from group: $result, interpreting as internal error")
                    throw PeerVisibleErrorCode(WireConnectStatus.INTERNAL_ERROR, "Internal error")
                }
                WireConnectStatus.PASSWORD_REQUIRED -> {
                    // wire will be kept
                    passwordHandler?.setClientId(clientData.clientId)
                    LOG.info("Connection with client '$name' ($fp) on wire ${wire.id} requires password")
                }

                WireConnectStatus.INTERNAL_ERROR -> {
                    LOG.info("Connection with client '$name' ($fp) on wire ${wire.id} experienced an internal error")
                    throw PeerVisibleErrorCode(WireConnectStatus.INTERNAL_ERROR, "Internal error")
                }

                // System-frame statuses are also reported to the client as an internal error.
                WireConnectStatus.WIRE_EXIST,
                WireConnectStatus.CURRENT_CONFIRMED_FRAME_ACK,
                WireConnectStatus.TRANSPORT_ACCEPTANCE,
                WireConnectStatus.TRANSPORT_INDEX,
                WireConnectStatus.FORCE_TERMINATE_WIRE -> {
                    LOG.info("Connection with client '$name' ($fp) on wire ${wire.id} experienced an internal error. Unexpected system frame: <${result.name}>")
                    throw PeerVisibleErrorCode(WireConnectStatus.INTERNAL_ERROR, "Internal error")
                }
            }
            result
        }
    }

    // Client identity comes only from the certificates the transport's TLS trust manager holds.
    fun getClientDataFromTransport(transportInfo: TransportInfo): SecureClientData {
        val trustManager = transportInfo.transport.tlsTrustManager
        val certificates = trustManager.certificates
        val secureClientData = SecureClientData(certificates)
        if (LOG.isDebugEnabled) {
            LOG.debug("Received secure client data from TLS channel.")
        }
        return secureClientData
    }

    companion object {
        internal val LOG = logger<RdServerConnectionManager>()
        /**
         * A single counter in the companion object, so solution ids are unique across all managers
         * and clients in the process.
         */
        private val solutionsIdFactory = AtomicInteger()
    }
}
