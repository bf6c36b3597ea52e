// Stand-in for the protocol library's IDE integration: the server sockets that carry forwarded ports.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdPortAllocationStrategy
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetAddress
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

/** The host's server socket of a reversed port: it reports its state in the port's model and carries each connection to the client's port. */
class ServerSocketWrapper(private val lifetime: Lifetime, private val port: RdForwardedPort, val id: String) {
  fun start() = relay(lifetime, port, "Reversed port $id") { port.rdPortState.set(it) }
}

/**
 * The host's side of a direct port. With the client in this process its end is here too: the client listens on its
 * machine, reports its state as the client, and its connections reach the host's port.
 */
class SocketWrapperForPort(val lifetime: Lifetime, val port: RdForwardedPort) {
  init {
    relay(lifetime, port, "Direct port ${port.id}") { RdReactiveBase.fromOtherSide { port.rdPortState.set(it) } }
  }
}

/**
 * Listens at the port's target address (another free port when that one is busy and the strategy allows), tells
 * [report] where, and carries each connection both ways to the port's target number on the other side (loopback here,
 * as both sides share this machine), until [lifetime] ends.
 */
private fun relay(lifetime: Lifetime, port: RdForwardedPort, name: String, report: (RdPortState) -> Unit) {
  val address = port.targetSocketAddress
  val socket = try {
    bind(address.networkInterface, address.port)
  }
  catch (e: IOException) {
    try {
      if (port.strategy != RdPortAllocationStrategy.ANY_FREE) throw e
      bind(address.networkInterface, 0)
    }
    catch (e: IOException) {
      logger<ServerSocketWrapper>().info("Cannot listen for port ${port.targetPortNumber}: ${e.message}")
      return report(RdPortState(SocketState.FAILED, null, e.message ?: e.javaClass.simpleName))
    }
  }
  val open = HashSet<Socket>()
  val close = {
    socket.close()
    synchronized(open) { open.forEach(Socket::close) }
  }
  if (!lifetime.onTerminationIfAlive(close)) return close()
  report(RdPortState(SocketState.LISTENING, RdSocketAddress(address.networkInterface, socket.localPort), null))
  thread(isDaemon = true, name = name) {
    while (true) {
      val connection = try { socket.accept() } catch (_: IOException) { break }
      // both sides share this machine: a target that is this very socket would lead back to it without end
      if (port.targetPortNumber == socket.localPort) { connection.close(); continue }
      val target = try { Socket(InetAddress.getLoopbackAddress(), port.targetPortNumber) }
      catch (_: IOException) { connection.close(); continue }
      val pair = listOf(connection, target)
      if (!synchronized(open) { !socket.isClosed && open.addAll(pair) }) {
        pair.forEach(Socket::close)
        break
      }
      val back = thread(isDaemon = true, name = name) { pump(target, connection) }
      thread(isDaemon = true, name = name) {
        pump(connection, target)
        back.join()
        pair.forEach(Socket::close)
        synchronized(open) { open.removeAll(pair) }
      }
    }
  }
}

/** Copies [from]'s bytes to [to] and passes on the end of them; a broken side ends both. */
private fun pump(from: Socket, to: Socket) {
  try {
    from.getInputStream().transferTo(to.getOutputStream())
    to.shutdownOutput()
  }
  catch (_: IOException) {
    from.close()
    to.close()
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
