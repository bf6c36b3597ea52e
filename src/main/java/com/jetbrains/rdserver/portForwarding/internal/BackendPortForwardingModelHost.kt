/*
 * Mirrors one client session's forwarded ports into the session's protocol port-forwarding model
 * and keeps the two in step. At construction it launches setup on the EDT and copies the manager's
 * enabled flag into the model. While that flag is true, it views the manager's forwarded ports and
 * sends each one, by its configuration type, to a handler. Each handler builds an Rd entity, links
 * its changes back to the configuration or port, and adds it to a model collection under that
 * port's lifetime, so the entity leaves the model when the port is removed or forwarding is
 * disabled.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.codeWithMe.model.RdExposedPort
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdPortId
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.SocketWrapperForPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toRdPortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toRdPortType
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.UrlExposureConfigurationImpl

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class BackendPortForwardingModelHost(private val session: ClientAppSession,
                                     private val coroutineScope: CoroutineScope
) : LifetimedService() {
  companion object {
    val LOG: Logger = logger<BackendPortForwardingModelHost>()

    /**
     * Looks up the host registered as a service of the given session.
     */
    fun getInstance(session: ClientAppSession): BackendPortForwardingModelHost = session.service<BackendPortForwardingModelHost>()
  }

  init {
    // Setup runs later on the EDT inside the injected scope, not synchronously in init, so the
    // model is wired only after the coroutine is dispatched.
    coroutineScope.launch(Dispatchers.EDT) {
      val portForwardingModel = session.protocol.portForwardingModel
      // Lets the model's protocol messages be pumped under any modality for the service lifetime,
      // so port updates are not held back while a modal dialog is open.
      PermittedModalityProtocolEntities.getInstance().allowAnyModalityPumpingUnder(serviceLifetime, portForwardingModel)

      // The cast assumes the manager implementation; any other implementation makes this throw
      // ClassCastException.
      val portForwardingManager = PerClientPortForwardingManager.getInstance(session) as PerClientPortForwardingManagerImpl

      // For the service lifetime, the model's enabled flag follows the manager's flag, and the
      // model flag then drives the view below.
      portForwardingManager.portForwardingEnabled.flowInto(serviceLifetime, portForwardingModel.enabled)
      // lt lasts only while enabled is true; when it turns false, every per-port lifetime nested
      // in it ends, and the entities the handlers added are removed.
      portForwardingModel.enabled.whenTrue(serviceLifetime) { lt ->
        portForwardingManager.forwardedPorts.view(lt) { portLt, _, port ->
          val conf = port.configuration
          // The view calls this lambda for each forwarded port, giving each its own portLt. Only
          // three configuration types are handled; any other makes error throw
          // IllegalStateException.
          if (conf is PerClientTcpForwardingConfigurationImpl) {
            handlePerClientTcpDirectForwarding(portLt, port, conf)
          }
          else if (conf is PerClientTcpReversedForwardingConfigurationImpl) {
            handlePerClientTcpReversedForwarding(portLt, port, conf)
          }
          else if (conf is UrlExposureConfigurationImpl) {
            handleUrlExposure(portLt, port, conf)
          }
          else
            error("Unable to handle forwarded port: <${port.targetPortNumber}>. " +
                  "Unhandled port configuration: <$conf>")
        }
      }
      // Registered once for the whole service lifetime, independent of the enabled flag.
      PortForwardingConfiguration.addPersistReverseForwardedPortFrontendConfigListener(serviceLifetime, portForwardingModel)
    }
  }

  /**
   * Builds the entity shared by both TCP directions. Its id pairs the target port number with the
   * port's UUID, so two ports on the same number stay distinct.
   */
  private fun createRdForwardedPort(port: ForwardedPortImpl,
                                    attributes: ServerSocketPortAttributes,
                                    portType: PortType,
                                    directionType: PortDirectionType): RdForwardedPort {
    // The target address is always loopback with the preferred port number from the attributes,
    // not the target port number.
    val targetSocketAddress = RdSocketAddress("127.0.0.1", attributes.preferredPortNumber)
    val rdPort = RdForwardedPort(RdPortId(port.targetPortNumber, port.myUuid),
                                 portType.toRdPortType(),
                                 directionType.toRdPortDirectionType(),
                                 port.targetPortNumber,
                                 attributes.strategy.toModel(),
                                 port.labels.toTypedArray(),
                                 targetSocketAddress)
    // The state starts as NOT_INITIALIZED with no address and no failure reason.
    rdPort.rdPortState.set(RdPortState(SocketState.NOT_INITIALIZED, null, null))
    return rdPort
  }

  private fun handlePerClientTcpDirectForwarding(
    portLifetime: Lifetime,
    port: ForwardedPortImpl,
    conf: PerClientTcpForwardingConfigurationImpl) {
    val rdPort = createRdForwardedPort(port, conf.attributes, conf.type, PortDirectionType.DIRECT)
    // Each state change is translated into conf.serverSocketPortState. For example, FAILED with a
    // null reason becomes FailedToAssign("Unknown"), and LISTENING on port 8080 becomes
    // Assigned(8080, interface).
    rdPort.rdPortState.change.advise(portLifetime) {
      when (it.socketState) {
        SocketState.NOT_INITIALIZED -> conf.serverSocketPortState = ServerSocketPortState.NotAssigned
        SocketState.LISTENING -> {
          // The !! means a LISTENING state without socketAddress throws NullPointerException here.
          conf.serverSocketPortState = ServerSocketPortState.Assigned(
            it.socketAddress!!.port, it.socketAddress!!.networkInterface)
        }
        SocketState.FAILED -> conf.serverSocketPortState = ServerSocketPortState.FailedToAssign(it.failedReason ?: "Unknown")
      }
    }

    // The wrapper is created against the port lifetime and rdPort; no reference to it is kept.
    SocketWrapperForPort(portLifetime, rdPort)
    // Adds rdPort to the model's ports for portLifetime, so it is removed when that lifetime ends.
    session.protocol.portForwardingModel.ports.addUnique(portLifetime, rdPort)
  }

  private fun handlePerClientTcpReversedForwarding(
    portLifetime: Lifetime,
    port: ForwardedPortImpl,
    conf: PerClientTcpReversedForwardingConfigurationImpl) {
    // Reversed forwarding uses the same entity builder, with the REVERSED direction.
    val rdPort = createRdForwardedPort(port, conf.attributes, conf.type, PortDirectionType.REVERSED)
    rdPort.rdPortState.change.advise(portLifetime) {
      when (it.socketState) {
        SocketState.NOT_INITIALIZED -> conf.serverSocketPortState = ServerSocketPortState.NotAssigned
        SocketState.LISTENING -> {
          val serverSocketAddress = it.socketAddress
          // Here a missing address raises IllegalStateException with a message, where the direct
          // handler throws NullPointerException.
          if (serverSocketAddress == null) {
            error("Server socket address is not defined")
          }

          conf.serverSocketPortState = ServerSocketPortState.Assigned(serverSocketAddress.port, serverSocketAddress.networkInterface)
        }
        SocketState.FAILED -> conf.serverSocketPortState = ServerSocketPortState.FailedToAssign(it.failedReason ?: "Unknown")
      }
    }
    // Each reversed port gets its own wrapper, tagged with a fresh random UUID string, and it is
    // started before the entity is published to the model.
    val wrapper = ServerSocketWrapper(portLifetime, rdPort, UUID.randomUUID().toString())
    wrapper.start()
    session.protocol.portForwardingModel.ports.addUnique(portLifetime, rdPort)
  }

  private fun handleUrlExposure(portLifetime: Lifetime, port: ForwardedPortImpl, conf: UrlExposureConfigurationImpl) {
    // An exposed port carries only the id and target number; its initial URL is copied from the
    // configuration.
    val exposedPort = RdExposedPort(RdPortId(port.targetPortNumber, port.myUuid), port.targetPortNumber)
    exposedPort.exposedUrl.set(conf.exposedUrl)
    // The listener's disposable is nested in the port lifetime, so URL changes stop reaching the
    // model once the port is removed.
    port.addPortListener(portLifetime.createNestedDisposable(),
                         object : ForwardedPortListener {
                           override fun exposedUrlChanged(port: ForwardedPort, newUrl: String) {
                             exposedPort.exposedUrl.set(newUrl)
                           }
                         })
    // Exposed URLs go into a separate collection from the TCP ports, and are likewise removed when
    // portLifetime ends.
    session.protocol.portForwardingModel.exposedPorts.addUnique(portLifetime, exposedPort)
  }
}
