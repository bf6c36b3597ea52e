package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.logger
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterBackendForwardedPorts
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterFrontendForwardedPorts
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull
import org.jetbrains.annotations.ApiStatus

abstract class PortForwardingManagerImpl : LifetimedService(), PortForwardingManager {
    companion object {
        private val logger = logger<PortForwardingManagerImpl>()
    }

    val portForwardingEnabled: Property<Boolean> = Property(false)

    private val mutableForwardedPortsList = ViewableList<ForwardedPortImpl>()

    internal val forwardedPorts: IViewableList<ForwardedPortImpl>
        get() = mutableForwardedPortsList

    /**
     * Adds [portNumber] to [forwardedPorts] collection with the given [configuration] and [presentation].
     *
     * @param portNumber an absolute port number of a service on “this” endpoint
     * @param labels a set of PFM labels which this port belongs to
     * @param configuration port configuration
     * @param presentation port presentation
     *
     * @throws PortAlreadyForwardedException
     *
     * @see [PortForwardingManager.createPort]
     */
    @Deprecated("Please use tryCreatePort() method instead.")
    @ApiStatus.ScheduledForRemoval
    protected fun createPort(portNumber: Int, labels: Set<String>, configuration: PortConfiguration, presentation: PortPresentation): ForwardedPort {
        val createPortResult = createDirectPort(portNumber, configuration, presentation, labels)

        if (createPortResult is PortForwardingResult.Success) {
            return createPortResult.port
        }
        // Any non-Success result is treated as an Error; a result of another kind fails here with
        // ClassCastException.
        val errorResult = createPortResult as PortForwardingResult.Error
        if (errorResult is PortForwardingResult.PortAlreadyForwarded) {
            // Reversed per-client ports clash with frontend ports and all others with backend
            // ports, so the conflicting port is looked up on the matching side.
            val aleadyForwardedPorts = if (isPerClientReversedForwardedPort(configuration)) {
                forwardedPorts.filterFrontendForwardedPorts(portNumber)
            }
            else {
                forwardedPorts.filterBackendForwardedPorts(portNumber)
            }
            // single() throws if the filter finds zero or several ports, in which case the caller
            // gets that exception instead of PortAlreadyForwardedException.
            throw PortAlreadyForwardedException(errorResult.message, aleadyForwardedPorts.single())
        }
        error(errorResult.message)
    }

    /**
     * Adds direct [portNumber] to [forwardedPorts] collection with the given [configuration] and [presentation].
     * It validates port with a current list of forwarded ports.
     * It creates a port with default or predefined attributes ([presentation]).
     * Additional attributes are provided via [labels].
     *
     * @param portNumber an absolute port number of a service on “this” endpoint
     * @param presentation port description shown to users
     * @param labels additional attributes to mark port
     * @param configuration port configuration
     *
     * @see [PortForwardingManager.createPort]
     */
    protected fun createDirectPort(
        portNumber: Int,
        configuration: PortConfiguration,
        presentation: PortPresentation,
        labels: Set<String> = emptySet()
    ): PortForwardingResult {
        // Both the EDT assertion and the enabled check throw rather than return an error result,
        // so callers must be on EDT with forwarding enabled.
        ThreadingAssertions.assertEventDispatchThread()
        assertPortForwardingEnabled()
        val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
        // Validation runs against a snapshot of the current ports; on failure the list is left
        // unchanged and the error result is returned, not thrown.
        val errorPortForwardingResult = ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)
        if (errorPortForwardingResult != null) {
            return errorPortForwardingResult
        }
        logger.info("Create direct forwarded port: <$portNumber>, configuration: ${port.configuration.javaClass.simpleName}, moniker: ${getMoniker(configuration)}, labels: $labels")
        mutableForwardedPortsList.add(port)
        logger.info("Direct port is created: <$portNumber>")
        return PortForwardingResult.Success(port)
    }

    /**
     * Adds reverse [portNumber] to [forwardedPorts] collection with the given [configuration] and [presentation].
     * It validates port with a current list of forwarded ports.
     * It creates a port with default or predefined attributes ([presentation]).
     * Additional attributes are provided via [labels].
     * @param portNumber an absolute port number of a service on “this” endpoint
     * @param presentation port description shown to users
     * @param labels additional attributes to mark port
     * @param configuration port configuration
     *
     * @see [PortForwardingManager.createPort]
     */
    protected suspend fun createReversePort(
        portNumber: Int,
        configuration: PortConfiguration,
        presentation: PortPresentation,
        labels: Set<String> = emptySet()
    ): PortForwardingResult {
        ThreadingAssertions.assertEventDispatchThread()
        assertPortForwardingEnabled()
        val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
        val errorPortForwardingResult = ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)
        if (errorPortForwardingResult != null) {
            return errorPortForwardingResult
        }
        // Confirmation runs only after validation passes, so users are never asked about a port
        // that would be rejected anyway. If they decline, nothing is added to the list.
        val isForwardingConfirmed = isForwardingConfirmed(portNumber)
        if (!isForwardingConfirmed) {
            return PortForwardingResult.DeclinedByUsers(portNumber)
        }
        // Because the confirmation suspends, the list may have changed since validation; the port
        // is added without validating again.
        mutableForwardedPortsList.add(port)
        logger.info("Reverse port is created: <$portNumber>")
        return PortForwardingResult.Success(port)
    }

    override fun isPortForwardingEnabled(): Boolean {
        return portForwardingEnabled.value
    }

    /**
     * Removes [port] from [forwardedPorts] collection
     * @param port port configuration
     * @throws EdtAssertionException if the method is not called on EDT
     *
     * @see [PortForwardingManager.removePort]
     */
    @RequiresEdt
    override fun removePort(port: ForwardedPort): Boolean {
        logger.info("Remove host port from forwarding: <${port.targetPortNumber}>")
        // Removing a port that is not forwarded is a no-op returning false, so repeated removal is
        // harmless.
        if (!mutableForwardedPortsList.contains(port)) {
            if (logger.isDebugEnabled) {
                logger.debug("Ignore port <${port.targetPortNumber}> removing. Port is not forwarded.")
            }
            return false
        }
        (port as ForwardedPortImpl).isValid = false
        return mutableForwardedPortsList.remove(port)
    }

    /**
     * Retrieves current [forwardedPorts] labeled with [label]
     * @param label item for filtering
     * @return list of ports with labels containing [label]
     * @throws EdtAssertionException if the method is not called on EDT. Read actions doesn't help.
     *
     * @see [PortForwardingManager.getPorts]
     */
    @RequiresEdt
    override fun getPorts(label: String): List<ForwardedPort> {
        // An empty result means no port carries the label; matching is exact on the label string.
        return mutableForwardedPortsList.filter { it.labels.contains(label) }
    }

    /**
     * Retrieves current [forwardedPorts]
     * @return list of ports
     * @throws EdtAssertionException if the method is not called on EDT. Read actions doesn't help.
     *
     * @see [PortForwardingManager.getPorts]
     */
    @RequiresEdt
    override fun getPorts(): List<ForwardedPort> {
        // Returns a copy, so callers cannot mutate the backing list and later changes do not show
        // up in the result.
        return mutableForwardedPortsList.toList()
    }

    /**
     * Retrieve a list of host ports forwarded for `this` client by port number [hostPortNumber].
     *
     * For `this` client, there might be several ports forwarded from host on different client ports.
     * Retrieve a list of local ports, that are port forwarded for the `hostPortNumber` port number on the host.
     *
     * @return list of host ports
     *
     * @see [PortForwardingManager.getPorts]
     */
    @Deprecated(
        "Please use getPorts() method instead or consider using methods from one of the dedicated interfaces: " +
            "[GlobalPortForwardingManager] or [PerClientPortForwardingManager].")
    @RequiresEdt
    override fun getPorts(hostPortNumber: Int): List<ForwardedPort> {
        // Only DIRECT ports are returned; reverse ports with the same target number are left out.
        return forwardedPorts.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, hostPortNumber)
    }

    /**
     * Checks whether Port Forwarding manager is enabled
     * @throws IllegalArgumentException
     */
    private fun assertPortForwardingEnabled() {
        // Throws IllegalArgumentException (from require), not IllegalStateException, when
        // forwarding is disabled.
        require(isPortForwardingEnabled()) { "Port Forwarding is disabled" }
    }

    /**
     * Used only for logging
     */
    private fun getMoniker(configuration: PortConfiguration): String {
        // Configurations other than UrlExposure and TcpForwarding throw here, and since this is
        // called while creating a direct port, such a port fails to be created.
        return when (configuration) {
            is PortConfiguration.UrlExposure -> configuration.exposedUrl
            is PortConfiguration.TcpForwarding -> configuration.type.toString()
            else -> error("Unknown port type ${configuration.javaClass}")
        }
    }

    /**
     * Global ports are checked only when per-client forwarding is off, and per-client ports only
     * when it is on; any other combination that is not an exposed port throws.
     */
    private fun checkPort(port: ForwardedPort, isPerClientEnabled: Boolean) {
        check(port.targetPortNumber in PortForwardingConfiguration.getValidPortsRange()) {
            "port ${port.targetPortNumber} is not in a valid range"
        }
        val configuration = port.configuration
        if (configuration.isGlobalForwardedPort() && !isPerClientEnabled) {
            assertPortNotForwarded(port.targetPortNumber)
        }
        else if (configuration is PerClientTcpForwardingConfigurationImpl && isPerClientEnabled) {
            // For per-client ports both the preferred local port and the target port must lie in
            // the valid range, for example preferred 0 fails even when the target is 8080.
            assertPortNumber(configuration.attributes.preferredPortNumber)
            assertPortNotForwarded(port.targetPortNumber)
        }
        else if (configuration is PerClientTcpReversedForwardingConfigurationImpl && isPerClientEnabled) {
            assertPortNumber(configuration.attributes.preferredPortNumber)
            assertPortNotForwarded(port.targetPortNumber)
        }
        else if (configuration.isExposedPort()) {
            // nothing to check
        }
        else {
            error("Unexpected port type ${configuration.javaClass.name}")
        }
    }

    /**
     * The message quotes [1..65535], but the check uses getValidPortsRange(), so the text may not
     * match the real bound.
     */
    private fun assertPortNumber(portNumber: Int) {
        check(portNumber in PortForwardingConfiguration.getValidPortsRange()) {
            "Port validation error. Port number is out of valid range [1..65535]: <$portNumber>"
        }
    }

    private fun assertPortNumberInRange(portNumber: Int) {
        check(portNumber in PortForwardingConfiguration.getValidPortsRange()) {
            "Port validation error. Port number is out of valid range ${PortForwardingConfiguration.getValidPortsRange()} <$portNumber>"
        }
    }

    private fun assertPortNotForwarded(portNumber: Int) {
        // Only backend ports count as conflicts here, so a frontend port with the same number does
        // not block.
        val alreadyForwardedPorts = forwardedPorts.filterBackendForwardedPorts(portNumber)
        require(alreadyForwardedPorts.isEmpty()) {
            // The lambda throws PortAlreadyForwardedException itself, so the caller never sees the
            // IllegalArgumentException that require would raise, and first() is safe because the
            // list is non-empty at this point.
            throw PortAlreadyForwardedException("Port validation error. Port <$portNumber> is already forwarded", alreadyForwardedPorts.first())
        }
    }

    /**
     * Only reverse ports go through this; it throws IllegalStateException when no controller
     * session exists, so a reverse port cannot be created without one.
     */
    private suspend fun isForwardingConfirmed(portNumber: Int): Boolean {
        val session = getControllerSessionOrNull(application)
        checkNotNull(session) {
            "Unable to confirm reverse forwarding for port: <$portNumber>"
        }
        val askReverseForwardingConfirmation = session.protocol.portForwardingModel.askReverseForwardingConfirmation
        return askReverseForwardingConfirmation.startSuspending(portNumber)
            .also { logger.info("Is forwarding for port: <$portNumber> is confirmed by a user: $it") }
    }
}
