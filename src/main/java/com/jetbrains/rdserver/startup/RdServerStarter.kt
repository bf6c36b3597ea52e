/*
 * An application service that the Starter listener starts once the application has been
 * initialized. Starting registers a file operations handler on the local file system and starts
 * the direct connections listener with this service's lifetime and manager. The session id is a
 * random UUID made for each instance, and the manager accepts that id only. Disposing the service
 * terminates the lifetime that the listener and the manager were given.
 */
package com.jetbrains.rdserver.startup

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetAddress
import java.util.UUID

/**
 * Serves clients from the host's start: makes the connection manager and listens for direct
 * connections on loopback. Clients join with [sessionId].
 */
@Service
class RdServerStarter : Disposable {
  private val lifetime = LifetimeDefinition()
  val sessionId: String = UUID.randomUUID().toString()
  internal val connectionManager: RdServerConnectionManager = RdServerConnectionManagerImpl(lifetime, setOf(sessionId))

  /**
   * This is set only by start(), so reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var address: Pair<InetAddress, Int>
    private set

  fun start() {
    com.intellij.openapi.vfs.LocalFileSystem.getInstance().registerAuxiliaryFileOperationsHandler(com.jetbrains.rdserver.permissions.impl.BackendFileOperationsHandler())
    address = RdServerDirectConnectionsListener.getInstance().startListener(lifetime, connectionManager)
    logger.info("Listening for clients on ${address.first.hostAddress}:${address.second} with session id $sessionId")
  }

  override fun dispose() {
    lifetime.terminate()
  }

  class Starter : ApplicationInitializedListener {
    override suspend fun execute() {
      getInstance().start()
    }
  }

  companion object {
    fun getInstance(): RdServerStarter = service()
  }
}
