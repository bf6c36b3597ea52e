/*
 * Routes requests to save or delete a project's forwarded port to the persistent component that
 * matches the port's direction. Both methods drop exposed ports first. They then send per-client
 * reversed ports to the reverse component and all others to the direct component, whose base class
 * applies its own checks. One instance exists per project and is fetched through getInstance.
 */
package com.jetbrains.rdserver.portForwarding.persist

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class PerProjectPortForwardingPersistentService(private val project: Project) {

  companion object {
    private val logger = Logger.getInstance(PerProjectPortForwardingPersistentService::class.java)

    fun getInstance(project: Project): PerProjectPortForwardingPersistentService = project.service()
  }

  fun persistPort(forwardedPort: ForwardedPort) {
    // Exposed ports are never saved, and this check runs before any component is looked up.
    if (forwardedPort.configuration.isExposedPort()) {
      logger.debug { "Unable to persist exposed port: ${forwardedPort.targetPortNumber}"}
      return
    }

    // Any configuration that is not a per-client reversed port goes to the direct component, TCP
    // or not; the base class's persistPort later refuses non-TCP ones.
    val persistentComponent: PerProjectPortForwardingPersistentComponentBase<*, *> = if (forwardedPort.configuration.isPerClientReversedForwardedPort()) {
      PerProjectReversePortForwardingPersistentComponent.getInstance(project)
    } else {
      PerProjectDirectPortForwardingPersistentComponent.getInstance(project)
    }

    persistentComponent.persistPort(forwardedPort)
  }

  fun deletePersistedPort(forwardedPort: ForwardedPort) {
    // Same filter as persistPort, so an exposed port is never removed from either component's
    // state.
    if (forwardedPort.configuration.isExposedPort()) {
      logger.debug { "Unable to delete exposed port: ${forwardedPort.targetPortNumber}"}
      return
    }

    // Routing matches persistPort, so a port is deleted from the same component that saved it.
    val persistentComponent: PerProjectPortForwardingPersistentComponentBase<*, *> = if (forwardedPort.configuration.isPerClientReversedForwardedPort()) {
      PerProjectReversePortForwardingPersistentComponent.getInstance(project)
    } else {
      PerProjectDirectPortForwardingPersistentComponent.getInstance(project)
    }

    persistentComponent.deletePersistedPort(forwardedPort)
  }
}
