/*
 * Opens a TCP listening socket for direct connections and hands each accepted socket to a
 * connection manager as a TLS-wrapped transport. startListener picks the bind address and
 * delegates to startRdServer, which binds through one of the two bind helpers and then runs a
 * daemon thread that loops on accept until the lifetime ends or the channel closes. Each accepted
 * socket becomes a transport on an IO coroutine under a timeout; a ready transport goes to the
 * connection manager, and a failed one has its nested lifetime terminated. Lifetime termination
 * closes the channel and interrupts the thread, and on Linux a bind failure logs which processes
 * hold the port.
 */
package com.jetbrains.rdserver.startup

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.SystemInfo
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.base.SelfSignedCertificate
import com.intellij.platform.split.connection.impl.config.ConnectionConfiguration
import com.intellij.platform.split.connection.protocol.transport.SocketStreamTransport
import com.intellij.platform.split.connection.protocol.transport.TransportWrapperImpl
import com.intellij.platform.split.connection.protocol.transport.creator.TransportCreatorImpl
import com.intellij.platform.split.connection.protocol.transport.tls.TlsData
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.tracing.spanWithExplicitStart
import com.jetbrains.rd.platform.codeWithMe.util.NetUtil
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.connection.certificate.ServerTrustManager
import com.jetbrains.rdserver.portForwarding.utils.LsofInfoUtil
import com.jetbrains.rdserver.portForwarding.utils.ProcessInfoUtil
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull

@Service
class RdServerDirectConnectionsListener {
  companion object {

    private val LOG = logger<RdServerDirectConnectionsListener>()

    /**
     * Resolved through the platform service container, so callers get the registered instance
     * rather than a new listener.
     */
    fun getInstance(): RdServerDirectConnectionsListener = service()
  }

  /**
   * Returns the bound address and the port actually bound, which callers need when FirstAvailable
   * leaves the port choice to the code.
   */
  fun startListener(lifetime: Lifetime,
                    connectionManager: RdServerConnectionManager,
                    address: InetAddress? = null,
                    port: RdServerPort = RdServerPort.FirstAvailable.Default,
                    autoAcceptConnection: Boolean = false,
                    acceptAnySession: Boolean = false,
  ): Pair<InetAddress, Int> {
    // With no address given, only loopback is bound, so the listener is not reachable from other
    // hosts.
    val addressToBind = address ?: InetAddress.getLoopbackAddress()
    return startRdServer(lifetime, port, connectionManager, autoAcceptConnection, acceptAnySession, addressToBind)
  }

  /**
   * The free port is looked up again on each of up to five attempts, so a port taken between the
   * lookup and the bind can be replaced by a later lookup; only the fifth BindException
   * propagates.
   */
  private fun bindSocketWithRandomPort(address: InetAddress, startPort: Int): ServerSocketChannel {
    val maxAttempts = 5
    for (i in 1..maxAttempts) {
      val firstAvailablePort = NetUtil.findFirstAvailablePort(address, startPort)
      LOG.info("Trying to listen on port ${firstAvailablePort}")
      try {
        return bindSocketWithProvidedPort(address, firstAvailablePort)
      }
      catch (e: BindException) {
        LOG.info("Binding a socket to port $firstAvailablePort failed. Attempt $i of $maxAttempts")
        if (i == maxAttempts) {
          throw e
        }
      }
    }
    // Not reached while maxAttempts is at least one, because the last iteration either returns or
    // rethrows.
    error("Failed to bind socket to a random port")
  }

  private fun bindSocketWithProvidedPort(address: InetAddress, port: Int): ServerSocketChannel {
    val serverSocketChannel = ServerSocketChannel.open()
    // SO_REUSEADDR is set before bind, because the option has no effect on a socket that is
    // already bound.
    serverSocketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true)
    val bindAddress = InetSocketAddress(address, port)
    try {
      serverSocketChannel.bind(bindAddress)
    }
    catch (e: BindException) {
      // The channel is closed before the diagnostics so a failed bind does not leak it; the
      // caller's thread blocks while the diagnostics run, then the original exception is rethrown.
      serverSocketChannel.close()
      runBlockingCancellable { logBindDiagnostic(bindAddress) }
      throw e
    }
    return serverSocketChannel
  }

  private fun startRdServer(lifetime: Lifetime,
                            port: RdServerPort,
                            connectionManager: RdServerConnectionManager,
                            autoAcceptConnection: Boolean,
                            acceptAnySession: Boolean,
                            address: InetAddress): Pair<InetAddress, Int> {
    val serverSocketChannel = when (port) {
      is RdServerPort.FirstAvailable -> {
        val startPort = port.startPort
        LOG.info("Preparing to listen for connections on random port starting from $startPort")
        bindSocketWithRandomPort(address, startPort)
      }

      is RdServerPort.Fixed -> {
        LOG.info("Preparing to listen for connections on port ${port.port}")
        bindSocketWithProvidedPort(address, port.port)
      }
    }
    // The port is read back from the bound socket, so the returned value is the real one even when
    // it was chosen by lookup.
    val localSocketAddress = serverSocketChannel.localAddress as InetSocketAddress
    val actualPort = localSocketAddress.port

    // Closing the channel makes a blocked accept throw AsynchronousCloseException, which is what
    // ends the loop below.
    lifetime.onTermination { serverSocketChannel.close() }
    LOG.info("Created listening socket on ${localSocketAddress.hostString}:${actualPort}")
    // A daemon thread, so the blocking accept loop does not keep the JVM alive on its own.
    val listeningThread = thread(isDaemon = true, name = "RdServer") {
      LOG.info("Waiting for connections on port $actualPort")
      TelemetryManager.getTracer(RDCT).spanWithExplicitStart("rdct.host.NewConnection.socket.listening") {
        // The condition is checked only between accepts; a blocked accept ends through close or
        // interrupt instead.
        while (lifetime.isAlive && serverSocketChannel.isOpen) {
          try {
            val socket = serverSocketChannel.accept()
            // Disables Nagle's algorithm so small protocol messages go out without waiting to be
            // batched.
            socket.socket().tcpNoDelay = true
            TelemetryManager.getTracer(RDCT).spanWithExplicitStart("rdct.host.NewConnection.socket.accept") {
              val id = "Tcp:${socket.remoteAddress}"
              LOG.info("Accepted connection from: ${socket.remoteAddress}, id: $id")
              val transportType = TransportType.DirectTcp
              // The lambda runs only when the transport is created, wrapping the socket in TLS;
              // the trust manager gets acceptAnySession and the manager's isSessionAccepted check,
              // and the host certificate is fetched lazily and cast, throwing ClassCastException
              // if it is not self-signed data.
              val creator = TransportCreatorImpl(id, transportType) { lt, streamLt ->
                val streamTransport = SocketStreamTransport(streamLt, id, socket)
                val trustManager = ServerTrustManager(acceptAnySession) { connectionManager.isSessionAccepted(it) }
                val tlsData = TlsData(true, trustManager) { connectionManager.hostCertificate.value as SelfSignedCertificate.SelfSignedCertificateData }
                TransportWrapperImpl(lt, streamLt, id, tlsData, true, streamTransport)
              }
              if (autoAcceptConnection) {
                LOG.info(
                  "Auto-accepting connection from socket transport")
              }
              if (acceptAnySession) {
                LOG.info("Auto-accepting any session")
              }
              
              // Transport setup runs on a coroutine so a slow handshake does not block accepting
              // the next socket.
              lifetime.launch(Dispatchers.IO) {
                TelemetryManager.getTracer(RDCT).spanWithExplicitStart("rdct.host.NewConnection.transport") {
                  // A nested lifetime lets one failed transport be torn down without ending the
                  // listener's lifetime.
                  val transportLifetime = lifetime.createNested()
                  // A timeout yields null, which sends the connection into the failure branch
                  // below.
                  val createdTransport = withTimeoutOrNull(ConnectionConfiguration.transportReadyTimeout.value) {
                    creator.createTransportAndWaitReady(transportLifetime)
                  }
                  if (createdTransport != null) {
                    try {
                      // The listener's lifetime, not transportLifetime, is passed here; a
                      // ClosedChannelException is only logged.
                      connectionManager.handleNewTransport(lifetime, createdTransport, EdtScheduler, autoAcceptConnection)
                    }
                    catch (e: ClosedChannelException) {
                      LOG.warn("Transport (type: $transportType, peer: $id) received ClosedChannelException with message: ${e.message}")
                    }
                  }
                  else {
                    LOG.warn("Transport (type: $transportType, peer: $id) failed to connect.")
                    transportLifetime.terminate()
                  }
                }
              }
            }
          }
          catch (e: InterruptedException) {
            break
          }
          catch (e: AsynchronousCloseException) {
            break
          }
          catch (t: Throwable) {
            LOG.warn("Error accepting connection at port $actualPort: ${t.message}", t)
          }
        }
      }
      LOG.info("Listening on rd connections on port $actualPort is closed")
    }

    // Waits at most 500 ms for the thread to finish, then only warns, so termination is never
    // blocked longer.
    lifetime.onTermination {
      listeningThread.interrupt()
      listeningThread.join(500L)
      if (listeningThread.isAlive) {
        LOG.warn("Listening thread is still alive")
      }
    }
    return Pair(address, actualPort)
  }

  private suspend fun logBindDiagnostic(address: InetSocketAddress) {
    val port = address.port
    // Port owners are looked up only on Linux; other systems get just a log line.
    if (!SystemInfo.isLinux) {
      LOG.info("Not running linux, can't diagnose ports on current OS yet")
      return
    }

    // Port zero or a negative port names no specific port, so there is nothing to look up.
    if (port <= 0) {
      LOG.warn("Can't a diagnose a port number $port")
      return
    }

    // Null means the lookup itself failed, while an empty list means it ran and found no listener.
    val pids = tryWithCancellation { LsofInfoUtil.getPidsUsingPort(port) }
    if (pids == null) {
      LOG.warn("Failed to get pids for port $port, no further diagnostic can be done")
      return
    }
    if (pids.isEmpty()) {
      LOG.warn("No pids found LISTENING on port $port")
      return
    }
    LOG.info("Found the following pids LISTENING on port $port: ${pids.joinToString()}")
    for (pid in pids) {
      LOG.warn("$port is being LISTENED by pid $pid, trying to dump command line")
      // A failed command-line lookup for one pid is logged and the rest are still tried.
      val commandLine = tryWithCancellation { ProcessInfoUtil.getForCurrentOs().get(pid.toLong()).commandLine }
      if (commandLine == null) {
        LOG.warn("Failed to get commandline for pid $pid")
        continue
      }
      LOG.warn("$port is being LISTENED by pid $pid, commandLine=$commandLine")
    }
  }

  /**
   * Ordinary failures are logged and become null, while control-flow and cancellation exceptions
   * are rethrown so coroutine cancellation still propagates.
   */
  private suspend fun <T> tryWithCancellation(action: suspend () -> T): T? {
    try {
      return action()
    }
    catch (t: Throwable) {
      // Let control-flow and cancellation exceptions pass
      if (t is ControlFlowException) {
        throw t
      }
      if (t is CancellationException) {
        throw t
      }
      LOG.warn(t)
      return null
    }
  }
}
