/*
 * Represents one forwarded port, holding its target port number, labels and configuration, and
 * passes change events to registered listeners. Every change notifier goes through callListeners,
 * which drops events once isValid is false and logs listener failures instead of rethrowing them.
 * The companion create builds the port and then stores it back into the configuration and
 * presentation implementations it recognizes. counterpartPortNumber and toString both work out the
 * other side of the forwarding from the configuration's type.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.NlsContexts
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.UrlExposureConfigurationImpl
import org.jetbrains.annotations.Nls
import java.util.UUID
import javax.swing.Icon

internal class ForwardedPortImpl(
  override val targetPortNumber: Int,
  override val labels: Set<String>,
  override val configuration: PortConfiguration,
  private val myPresentation: PortPresentation = PortPresentationImpl()
) : ForwardedPort {
  /**
   * A concurrent list, so that listeners added here or removed when their disposable is disposed
   * do not disturb the loop in callListeners.
   */
  private val myListeners = ContainerUtil.createConcurrentList<ForwardedPortListener>()

  internal val myUuid: UUID = UUID.randomUUID()
  /**
   * Once this is false, callListeners ignores every event; nothing in this class sets it back to
   * true.
   */
  internal var isValid = true

  /**
   * For per-client direct or reversed forwarding the counterpart is the preferred port from the
   * configuration's attributes, so a reversed port with target 8080 and preferred 9000 yields
   * 9000. Any other configuration yields targetPortNumber.
   */
  override val counterpartPortNumber: Int
    get() = when (val configurationToCheck = configuration) {
      is PortConfiguration.PerClientTcpReversedForwarding -> {
        // The cast result is discarded; the expression only throws for an unexpected
        // implementation, and the smart cast lets the next line read attributes.
        configurationToCheck as? PerClientTcpReversedForwardingConfigurationImpl
        ?: throw IllegalStateException("Unable to get counterpart port number. Unexpected configuration type for reverse port forwarding: <${configurationToCheck::class.simpleName}>")
        configurationToCheck.attributes.preferredPortNumber
      }

      is PortConfiguration.PerClientTcpDirectForwarding -> {
        configurationToCheck as? PerClientTcpForwardingConfigurationImpl
        ?: throw IllegalStateException("Unable to get counterpart port number. Unexpected configuration type for direct port forwarding: <${configurationToCheck::class.simpleName}>")
        configurationToCheck.attributes.preferredPortNumber
      }

      else -> {
        targetPortNumber
      }
    }

  /**
   * Must run on the event dispatch thread; the listener is removed again when the disposable is
   * disposed.
   */
  fun addPortListener(disposable: Disposable, listener: ForwardedPortListener) {
    ThreadingAssertions.assertEventDispatchThread()

    ContainerUtil.add(listener, myListeners, disposable)
  }

  fun nameChanged(
    @Nls oldName: @Nls String?,
    @Nls newName: @Nls String?
  ) {
    callListeners { listener -> listener.nameChanged(this, oldName, newName) }
  }

  fun descriptionChanged(
    @Nls oldDescription: @Nls String?,
    @Nls newDescription: @Nls String?
  ) {
    callListeners { listener -> listener.descriptionChanged(this, oldDescription, newDescription) }
  }

  fun iconChanged(
    oldIcon: Icon?,
    newIcon: Icon?
  ) {
    callListeners { listener -> listener.iconChanged(this, oldIcon, newIcon) }
  }

  fun tooltipChanged(
    @NlsContexts.Tooltip oldTooltip: String?,
    @NlsContexts.Tooltip newTooltip: String?
  ) {
    callListeners { listener -> listener.tooltipChanged(this, oldTooltip, newTooltip) }
  }

  /**
   * Starts as the constructor's presentation but can be replaced; create only links the original
   * presentation to this port.
   */
  override var presentation: PortPresentation = myPresentation

  fun becameReadOnly(@Nls reason: String?) {
    callListeners { listener -> listener.becameReadOnly(this, reason) }
  }

  fun exposedUrlChanged(newUrl: String) {
    callListeners { listener -> listener.exposedUrlChanged(this, newUrl) }
  }

  fun stateChanged(newState: ServerSocketPortState) {
    callListeners { listener -> listener.stateChanged(this, newState) }
  }

  override fun toString(): String {
    // The left prefix is chosen by the helper function, while the right prefix tests the
    // configuration interfaces directly.
    val leftPrefix = if (isPerClientReversedForwardedPort(configuration)) "Local" else "Remote"
    val rightPrefix = if (configuration is PortConfiguration.PerClientTcpReversedForwarding) {
      "remote"
    } else if (configuration is PortConfiguration.UrlExposure) {
      "exposed"
    } else {
      "local"
    }

    val forwardToPortNumberStr = getForwardToPortString(configuration)

    // For configurations that are not TcpForwarding, the type part of the string prints as null.
    val forwardingConfiguration = configuration as? PortConfiguration.TcpForwarding

    return "Forwarded Port: $leftPrefix <$targetPortNumber> -> $rightPrefix <$forwardToPortNumberStr> (type: ${forwardingConfiguration?.type}, labels: ${labels.joinToString()})"
  }

  /**
   * Each listener runs in its own try, so one failing listener does not stop the rest from
   * receiving the event.
   */
  private fun callListeners(action: (ForwardedPortListener) -> Unit) {
    if (!isValid) return

    for (listener in myListeners) {
      try {
        action(listener)
      }
      catch (e: Throwable) {
        logger.warn("listener ${listener.javaClass} failed to perform event", e)
      }
    }
  }

  /**
   * Builds the right-hand side of toString, and this parameter shadows the property. A URL
   * exposure gives its URL. Per-client forwarding with an Assigned state of 5123 gives "5123", and
   * with NotAssigned it gives the preferred port. Any other state, or a configuration that is not
   * the expected implementation, gives an empty string. All other configurations give
   * targetPortNumber.
   */
  private fun getForwardToPortString(configuration: PortConfiguration): String {
    val targetPort: Int?
    val targetUrl: String?

    if (configuration is PortConfiguration.UrlExposure) {
      targetUrl = configuration.exposedUrl
      targetPort = null
    }
    else if (configuration is PortConfiguration.PerClientTcpForwarding) {
      val serverSocketConfiguration = configuration as? PerClientTcpForwardingConfigurationImpl

      when (val state = serverSocketConfiguration?.serverSocketPortState) {
        is ServerSocketPortState.Assigned -> {
          targetUrl = null
          targetPort = state.port
        }

        is ServerSocketPortState.NotAssigned -> {
          targetUrl = null
          targetPort = serverSocketConfiguration.attributes.preferredPortNumber
        }

        else -> {
          targetUrl = null
          targetPort = null
        }
      }
    }
    else {
      targetUrl = null
      targetPort = targetPortNumber
    }

    return targetUrl ?: targetPort?.toString() ?: ""
  }

  companion object {
    private val logger = Logger.getInstance(ForwardedPortImpl::class.java)

    fun create(
      portNumber: Int,
      labels: Set<String>,
      configuration: PortConfiguration,
      presentation: PortPresentation
    ): ForwardedPortImpl {
      val port = ForwardedPortImpl(
        portNumber,
        labels,
        configuration,
        presentation
      )

      // Each known configuration implementation gets a back-reference to its owning port.
      if (configuration is UrlExposureConfigurationImpl) {
        configuration.myPort = port
      }
      else if (configuration is PerClientTcpForwardingConfigurationImpl) {
        configuration.myPort = port
      }
      else if (configuration is PerClientTcpReversedForwardingConfigurationImpl) {
        configuration.myPort = port
      }

      if (presentation is PortPresentationImpl) {
        presentation.myPort = port
      }

      // The check skips building the message when debug logging is off.
      if (logger.isDebugEnabled) {
        logger.debug("Create reverse forwarded port: <$portNumber>, configuration: ${configuration::class.java.simpleName}, labels: $labels")
      }

      return port
    }
  }
}
