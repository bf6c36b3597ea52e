package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.SshAgentProxyModel
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.whenTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This class is responsible for managing the SSH Agent forwarder and providing access to its IPC key for IDE processes like terminal or git to use the agent of the connected client.
 *
 * It ensures sequential stopping and starting of the forwarder: the new forwarder is started after waiting for the previous one to stop.
 */
@Service
class SshAgentIpcService : LifetimedService() {

  private var sshAgentForwarder: SshAgentForwarder? = null

  /**
   * Null until the first controller enables forwarding. The key stays readable after that
   * forwarder stops.
   */
  val ipcKey: String? get() = sshAgentForwarder?.ipcKey

  private fun initializeAndStartForwarder(lifetime: Lifetime, sshRemoteAgentProxy: SshAgentConnectionOverProtocol) {
    val previousForwarder = sshAgentForwarder
    // Reusing the old key keeps SSH_AUTH_SOCK values already handed to running processes valid.
    val ipcKeyToReuse = previousForwarder?.ipcKey
    logger.info("Controller connected. Starting SshAgentForwarder. IPC key to reuse: '$ipcKeyToReuse'")

    val newForwarder = SshAgentForwarder(lifetime, sshRemoteAgentProxy, ipcKeyToReuse)
    // The field is swapped at once, so ipcKey callers see the new forwarder even before it has
    // started.
    sshAgentForwarder = newForwarder

    // Waits for the previous forwarder and starts the new one on a single IO thread
    serviceLifetime.coroutineScope.launch(Dispatchers.IO.limitedParallelism(1)) {
      // waitFor is bounded by waitForTimeoutMs, so the new forwarder starts after at most one
      // second even if the old one is still alive.
      if (previousForwarder != null && previousForwarder.isAlive()) {
        // Give the previous forwarder time to stop before starting the new forwarder
        previousForwarder.waitFor(waitForTimeoutMs)
        newForwarder.start()
      }
      else {
        newForwarder.start()
      }
    }
  }

  companion object {
    fun getInstance(): SshAgentIpcService {
      return ApplicationManager.getApplication().service<SshAgentIpcService>()
    }

    private val logger = Logger.getInstance(SshAgentIpcService::class.java)
    private const val waitForTimeoutMs: Long = 1000L
  }

  class Listener : RootExtListener<SshAgentProxyModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: SshAgentProxyModel) {
      // Runs each time enabled becomes true; lt ends when it turns false or the extension's
      // lifetime ends.
      model.enabled.whenTrue(lifetime) { lt ->
        logger.debug("Ssh Agent forwarding was enabled on client side")
        if (!session.isController) {
          // we should not list or use against non-controller client side
          logger.info("Do not start SshAgentForwarder when non-controller mode")
          return@whenTrue
        }

        // Infinite timeouts, since agent requests may wait on user interaction on the client.
        val sshRemoteAgentProxy = SshAgentConnectionOverProtocol(model, RpcTimeouts.infinite)

        val instance = getInstance()
        instance.initializeAndStartForwarder(lt, sshRemoteAgentProxy)
      }
    }
  }
}
