/*
 * Keeps a control WebSocket open to a relay server and reconnects it after a close, an error, or a
 * long run of missing pongs. Each text message becomes either a registration signal or a new
 * relayed client connection. Every connection attempt claims a generation number from an atomic
 * counter, and only callbacks from the newest socket can schedule a reconnect. Once the relay
 * reports registration, every other text message is treated as a client id. For each id, a
 * TLS-wrapped WebSocket transport to the accept URL is built and handed to the connection manager.
 * All timers and sockets end with the given lifetime.
 */
package com.jetbrains.rdserver.startup

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.ConnectionFlowService
import com.intellij.platform.split.connection.impl.config.ConnectionConfiguration
import com.intellij.platform.split.connection.protocol.transport.TransportWrapperImpl
import com.intellij.platform.split.connection.protocol.transport.WebSocketStreamTransport
import com.intellij.platform.split.connection.protocol.transport.creator.TransportCreatorImpl
import com.intellij.platform.split.connection.protocol.transport.tls.TlsData
import com.intellij.util.application
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.EdtExecutorService
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.platform.util.NetworkUtils
import com.jetbrains.rd.platform.util.closeNormal
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.connection.certificate.ServerTrustManager
import com.jetbrains.rdserver.connection.config.BackendConnectionConfiguration
import java.net.URI
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Represents a client-side connection to the relay server's control channel.
 * Responsible for sending and receiving messages.
 */
class ControlWebSocketClient(
  private val lifetime: Lifetime,
  private val httpHeaders: Map<String, String>,
  private val onRegistered: () -> Unit,
  private val relayControlChannelUrl: URI,
  private val relayAcceptChannelUrlPrefix: URI,
  private val connectionManager: RdServerConnectionManager,
  private val allowDelayTransport: Boolean,
) {
  companion object {
    // Message sent by the relay server once this client is registered
    private const val RELAY_SERVER_REGISTERED_MESSAGE = "________registered"
  }
  /**
   * Reset for each new socket and set only by handleRegisteredOnRelay; client ids that arrive
   * while it is false are logged as errors and not connected.
   */
  private var registered = false
  /**
   * Generation of the current socket. createWebsocket(n) proceeds only while the counter equals n,
   * and moves it to n+1. That socket's callbacks carry n+1, so closes from superseded sockets no
   * longer match and are ignored.
   */
  private val currentWebsocketCounter = AtomicInteger()

  init {
    // Starts generation 0, which moves the counter to 1.
    createWebsocket(0)
  }

  /**
   * Sends a "ping" payload every 5 seconds, starting after 1 second. The timer is cancelled when
   * the client lifetime ends, not when this particular socket closes.
   */
  private fun startSendPingThread(webSocket: WebSocket) {
    logger.info("Connected to management cwm websocket at $relayControlChannelUrl")
    val pingMessage = "ping".toByteArray()
    lifetime.executeIfAlive {
      val future = EdtExecutorService.getScheduledExecutorInstance().scheduleWithFixedDelay({
        webSocket.sendPing(ByteBuffer.wrap(pingMessage))
      }, 1, 5, TimeUnit.SECONDS)
      lifetime.onTermination { future.cancel(true) }
    }
  }

  private fun createWebsocket(targetCount: Int) {
    logger.info("Registering on relay server at $relayControlChannelUrl")
    // Example: with the counter at 2, the first createWebsocket(2) moves it to 3. A second
    // scheduled call with 2, for instance from both onClose and the watchdog, returns here, so
    // only one reconnect happens.
    if (!currentWebsocketCounter.compareAndSet(targetCount, targetCount + 1)) return
    registered = false
    val newTargetCount = targetCount + 1
    // Per-socket lifetime, ended on close, error or watchdog timeout; its liveness also tells
    // closeNormal whether this socket is already closed.
    val websocketLifetimeDef = lifetime.createNested()
    // Counts pings sent since the last pong. It is shared by the listener, which resets it, and by
    // the watchdog, which increments it.
    var pingsWithoutPong = 0
    val ws = NetworkUtils.createWebSocketBuilderWithRequiredHeaders(httpHeaders).buildAsync(relayControlChannelUrl, object : WebSocket.Listener {

      override fun onOpen(webSocket: WebSocket) {
        // ModalityState.any lets the ping timer start even while a modal dialog is open.
        application.invokeLater({
          startSendPingThread(webSocket)
        }, ModalityState.any())

        super.onOpen(webSocket)
      }

      override fun onPing(webSocket: WebSocket?, message: ByteBuffer?): CompletionStage<*> {
        val messageString = message.getTextFromMessage()
        logger.trace { "WebSocket control connection received PING. message: $messageString" }

        return super.onPing(webSocket, message)
      }

      override fun onPong(webSocket: WebSocket?, message: ByteBuffer?): CompletionStage<*> {
        pingsWithoutPong = 0

        val messageString = message.getTextFromMessage()
        logger.trace { "WebSocket control connection received PONG. message: $messageString" }

        return super.onPong(webSocket, message)
      }

      override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*> {
        // Only complete messages are accepted; a fragmented text message throws inside the
        // listener.
        require(last)
        val message = data.toString()

        // Handling runs in a coroutine on the client lifetime, so the listener returns without
        // waiting.
        lifetime.launch(Dispatchers.IO) {
          logger.info("Received message on control connection: $message")
          if (message == RELAY_SERVER_REGISTERED_MESSAGE) {
            handleRegisteredOnRelay()
          } else {
            if (!registered) {
              logger.error("Got knock-knock message while we're not registered yet at $relayControlChannelUrl")
            } else {
              // Any text other than the registration marker is taken as a client id and appended
              // to the accept URL prefix.
              val clientId = message
              handleNewClientId(clientId)
            }
          }
        }

        return super.onText(webSocket, data, last)
      }

      override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*> {
        val error = "Received binary frame on control websocket '$relayControlChannelUrl', this is unsupported"
        // The unsupported binary frame is ignored; it is reported as an error in EAP, internal and
        // test runs, and as a warning otherwise.
        if (application.isEAP || application.isInternal || application.isUnitTestMode) {
          logger.error(error)
        } else {
          logger.warn(error)
        }
        return super.onBinary(webSocket, data, last)
      }

      override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*> {
        // Ending the socket lifetime first stops the watchdog and makes closeNormal treat this
        // socket as already closed.
        websocketLifetimeDef.terminate()

        application.invokeLater({
          logger.info("Management cwm websocket closed ($relayControlChannelUrl) code: $statusCode reason: $reason")
          // The reconnect decision runs on the EDT, using this socket's generation.
          handleClosedWebsocket(newTargetCount)
        }, ModalityState.any())

        return super.onClose(webSocket, statusCode, reason)
      }

      override fun onError(webSocket: WebSocket, ex: Throwable?) {
        websocketLifetimeDef.terminate()
        logger.warn("Error in control websocket '$relayControlChannelUrl'", ex)
        // Unlike onClose, this calls handleClosedWebsocket directly on the listener's thread.
        handleClosedWebsocket(newTargetCount)
        super.onError(webSocket, ex)
      }
    })

    // Runs whether or not the build succeeded; on failure webSocket is null, so only the reconnect
    // is scheduled.
    ws.handleAsync { webSocket, exception ->
      if (exception != null) {
        logger.warn("Error creating websocket '$relayControlChannelUrl'", exception)
        handleClosedWebsocket(newTargetCount)
      }

      val noTimeoutsEnvValue = System.getenv("CWM_NO_TIMEOUTS")
      // The watchdog runs unless CWM_NO_TIMEOUTS is set to a non-empty value other than "0".
      if (noTimeoutsEnvValue.isNullOrEmpty() || noTimeoutsEnvValue == "0") {
        if (webSocket != null) {
          val future = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay({
            if (!websocketLifetimeDef.isAlive) return@scheduleWithFixedDelay

            webSocket.sendPing(ByteBuffer.wrap(ByteArray(0)))

            // Compared before incrementing. The value is 0 on the first tick and 11 on the twelfth
            // consecutive tick without a pong, so the reconnect starts after about 12 seconds.
            if (pingsWithoutPong++ > 10) {
              logger.info("Control websocket spent 10 pings without a pong, reconnecting")
              // Duplicate reconnect requests from this path and the listener collapse at the
              // compareAndSet in createWebsocket.
              handleClosedWebsocket(newTargetCount)
              webSocket.abort()
              websocketLifetimeDef.terminate()
            }
          }, 1, 1, TimeUnit.SECONDS)

          // If the socket lifetime has already ended, the handler is not registered, so the timer
          // is cancelled at once.
          if (!websocketLifetimeDef.onTerminationIfAlive { future.cancel(false) }) {
            future.cancel(false)
          }
        }
      }
    }
    // One handler is added per attempt. When the client lifetime ends, it closes that attempt's
    // socket normally unless the socket lifetime shows it already closed.
    lifetime.onTermination {
      logger.info("CWM session lifetime terminated, closing management websocket $relayControlChannelUrl")
      ws.closeNormal(ConnectionFlowService.getInstance().coroutineScope, isAlreadyClosed = { !websocketLifetimeDef.isAlive })
    }
  }


  private fun handleClosedWebsocket(targetCount: Int) {
    // Ignores closes after the client lifetime ends, and closes from a socket that a newer attempt
    // has superseded.
    if (!lifetime.isAlive || currentWebsocketCounter.get() != targetCount) return
    logger.debug("Management websocket connection closed, will retry connection in 2 seconds")
    // Retry the connection after 2 seconds
    delayFuture(Duration.ofSeconds(2), lifetime).thenApply {
      // Passes the same generation on, so this call succeeds only if no other attempt has started
      // in the meantime.
      createWebsocket(targetCount)
    }
  }

  /**
   * Because registered is reset per socket, onRegistered runs once per socket and can run again
   * after a reconnect; repeated markers on the same socket are only logged.
   */
  private fun handleRegisteredOnRelay() {
    logger.info("Received we've successfully registered at relay at $relayControlChannelUrl")
    if (registered) {
      logger.error("Got registered message when we're already have a join link at $relayControlChannelUrl")
    } else {
      registered = true
      onRegistered()
    }
  }

  /**
   * The creator builds a WebSocketStreamTransport to the accept URL, wrapped with TLS. Peer
   * certificates are checked through connectionManager.isSessionAccepted, and the host certificate
   * is read only when it is needed.
   */
  private fun handleNewClientId(clientIdString: String) {
    val url = "${relayAcceptChannelUrlPrefix}/$clientIdString"
    logger.info("Creating new connection with client '$clientIdString', relay accept url = $url")
    val id = "WebSocket-$clientIdString"
    val remoteUrl = URI(url)
    val transportType = TransportType.WsRelay

    val creator = TransportCreatorImpl(id, transportType) { lf, tcpLf ->
      val transport = WebSocketStreamTransport(tcpLf, id, remoteUrl, httpHeaders)

      val trustManager = ServerTrustManager(false) { connectionManager.isSessionAccepted(it) }
      val tlsData = TlsData(true, trustManager, { connectionManager.hostCertificate.value })
      TransportWrapperImpl(lf, tcpLf, id, tlsData, true, transport)
    }

    lifetime.launch(Dispatchers.IO) {
      val transportLifetime = lifetime.createNested()
      // Waits up to the configured timeout. A null result means the transport was not ready, and
      // its nested lifetime is then ended to release it.
      val transportInfo = withTimeoutOrNull(ConnectionConfiguration.transportReadyTimeout.value) {
        creator.createTransportAndWaitReady(transportLifetime)
      }
      if (transportInfo == null) {
        logger.warn("Transport (type: $transportType, peer: ${remoteUrl}) failed to connect.")
        transportLifetime.terminate()
        return@launch
      }

      val transportDelay = BackendConnectionConfiguration.getTransportDelay(transportType)
      // The delay is applied only when this client allows it and a delay is configured for
      // WsRelay.
      if (allowDelayTransport && transportDelay != null) {
        logger.debug { "Delay transport (type: $transportType, peer: ${remoteUrl}) to: <$transportDelay>" }
        delay(transportDelay)
      }
      // The client lifetime, not transportLifetime, is handed to the connection manager.
      connectionManager.handleNewTransport(lifetime, transportInfo, EdtScheduler)
    }
  }

  /**
   * Decodes the buffer's remaining bytes as UTF-8 for logging, which advances its position; a null
   * buffer gives "null".
   */
  private fun ByteBuffer?.getTextFromMessage(): String {
    if (this == null) return "null"

    return Charsets.UTF_8.decode(this).toString()
  }
}
