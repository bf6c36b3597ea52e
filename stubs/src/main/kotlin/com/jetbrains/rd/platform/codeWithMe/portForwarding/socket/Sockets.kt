// Stand-in for the protocol library's IDE integration: the server sockets that carry forwarded ports.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdPortAllocationStrategy
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

enum class ServerSocketPortPickingStrategy { REASSIGN_WHEN_BUSY, FAIL_IF_BUSY }

data class ServerSocketPortAttributes(val preferredPortNumber: Int, val strategy: ServerSocketPortPickingStrategy)

interface ServerSocketPortAttributesProvider {
  fun getAttributes(session: ClientAppSession, port: ForwardedPort): ServerSocketPortAttributes?
}

/** Whether the server socket of a forwarded port listens, and where. */
sealed class ServerSocketPortState {
  object NotAssigned : ServerSocketPortState() {
    override fun toString(): String = "NotAssigned"
  }

  data class Assigned(val port: Int, val networkInterface: String) : ServerSocketPortState()

  data class FailedToAssign(val reason: String) : ServerSocketPortState()
}

/**
 * The host's server socket of a reversed port: it listens at the port's target address (another free port when that
 * one is busy and the strategy allows) and reports where in the port's state, until [lifetime] ends.
 */
class ServerSocketWrapper(private val lifetime: Lifetime, private val port: RdForwardedPort, val id: String) {
  private val accepted = ArrayList<Socket>()

  fun start() {
    val address = port.targetSocketAddress
    val socket = try {
      bind(address.networkInterface, address.port)
    }
    catch (e: IOException) {
      if (port.strategy != RdPortAllocationStrategy.ANY_FREE) return fail(e)
      try {
        bind(address.networkInterface, 0)
      }
      catch (e: IOException) {
        return fail(e)
      }
    }
    if (!lifetime.onTerminationIfAlive { close(socket) }) return close(socket)
    port.rdPortState.set(RdPortState(SocketState.LISTENING, RdSocketAddress(address.networkInterface, socket.localPort), null))
    thread(isDaemon = true, name = "Reversed port $id") {
      while (!socket.isClosed) {
        val connection = try { socket.accept() } catch (_: IOException) { break }
        synchronized(accepted) { accepted.add(connection) }
      }
    }
  }

  private fun bind(host: String, portNumber: Int): ServerSocket =
    ServerSocket().apply {
      try {
        bind(InetSocketAddress(host, portNumber))
      }
      catch (e: IOException) {
        close()
        throw e
      }
    }

  private fun fail(e: IOException) {
    logger<ServerSocketWrapper>().info("Cannot listen for port ${port.targetPortNumber}: ${e.message}")
    port.rdPortState.set(RdPortState(SocketState.FAILED, null, e.message ?: e.javaClass.simpleName))
  }

  private fun close(socket: ServerSocket) {
    socket.close()
    synchronized(accepted) {
      accepted.forEach { it.close() }
      accepted.clear()
    }
  }
}

/** The host's side of a direct port. Its bytes would travel over a wire that the in-process protocol does not have, so
 * it holds nothing beyond the port it was made for. */
class SocketWrapperForPort(val lifetime: Lifetime, val port: RdForwardedPort)
