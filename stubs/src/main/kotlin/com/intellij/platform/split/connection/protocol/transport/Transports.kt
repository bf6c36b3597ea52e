// Stand-in for the split-connection library: byte streams to a peer and the TLS transport over them.
package com.intellij.platform.split.connection.protocol.transport

import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.impl.config.ConnectionConfiguration
import com.intellij.platform.split.connection.protocol.ConnectionState
import com.intellij.platform.split.connection.protocol.channel.certificate.RemoteTrustManager
import com.intellij.platform.split.connection.protocol.channel.frame.FrameFactory
import com.intellij.platform.split.connection.protocol.channel.frame.SystemFrame
import com.intellij.platform.split.connection.protocol.transport.tls.TlsData
import com.jetbrains.rd.platform.util.NetworkUtils
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.Socket
import java.net.URI
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.util.concurrent.CompletionStage
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Raw bytes to and from one peer, as a socket that TLS can be layered over. */
interface StreamTransport {
  val id: String

  fun socket(): Socket

  fun close()
}

class SocketStreamTransport(lifetime: Lifetime, override val id: String, private val channel: SocketChannel) : StreamTransport {
  init {
    lifetime.onTermination { close() }
  }

  override fun socket(): Socket = channel.socket()

  override fun close() = channel.close()
}

/** Binary websocket messages as a byte stream. */
class WebSocketStreamTransport(lifetime: Lifetime, override val id: String, uri: URI, headers: Map<String, String>) : StreamTransport {
  private val incoming = PipedInputStream(1 shl 16)
  private val incomingSink = PipedOutputStream(incoming)
  private val webSocket: WebSocket = NetworkUtils.createWebSocketBuilderWithRequiredHeaders(headers).buildAsync(uri, object : WebSocket.Listener {
    override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
      val bytes = ByteArray(data.remaining()).also { data.get(it) }
      incomingSink.write(bytes)
      incomingSink.flush()
      return super.onBinary(webSocket, data, last)
    }

    override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
      incomingSink.close()
      return super.onClose(webSocket, statusCode, reason)
    }
  }).join()

  init {
    lifetime.onTermination { close() }
  }

  override fun socket(): Socket = object : Socket() {
    private val output = object : OutputStream() {
      override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

      override fun write(b: ByteArray, off: Int, len: Int) {
        webSocket.sendBinary(ByteBuffer.wrap(b.copyOfRange(off, off + len)), true).join()
      }
    }

    override fun getInputStream(): InputStream = incoming

    override fun getOutputStream(): OutputStream = output

    override fun isConnected(): Boolean = !webSocket.isInputClosed

    override fun close() = this@WebSocketStreamTransport.close()
  }

  override fun close() {
    webSocket.abort()
    incomingSink.close()
  }
}

/** A transport over a stream, secured with TLS, carrying system frames. */
class TransportWrapperImpl(
  lifetime: Lifetime,
  streamLifetime: Lifetime,
  val id: String,
  private val tlsData: TlsData,
  val isServer: Boolean,
  private val streamTransport: StreamTransport,
) {
  private val state = Property<ConnectionState>(ConnectionState.NOT_CONNECTED)
  val connected: IPropertyView<ConnectionState> get() = state

  val tlsTrustManager: RemoteTrustManager get() = tlsData.trustManager

  /** Direct connections are preferred over relayed ones. */
  var isHighPriorityTransport: Boolean = false
    internal set

  private var socket: SSLSocket? = null
  private lateinit var input: DataInputStream
  private lateinit var output: DataOutputStream

  init {
    streamLifetime.onTermination { streamTransport.close() }
    lifetime.onTermination { terminateTransport() }
  }

  /** Runs the TLS handshake; the transport is connected once it completes. */
  fun startAndWaitReady() {
    val timeout = ConnectionConfiguration.transportReadyTimeout.value.inWholeMilliseconds.toInt()
    val ssl = try {
      tlsData.handshake(streamTransport.socket(), timeout)
    }
    catch (e: Exception) {
      state.set(ConnectionState.FAULTED(e))
      streamTransport.close()
      throw e
    }
    socket = ssl
    input = DataInputStream(ssl.inputStream)
    output = DataOutputStream(ssl.outputStream)
    state.set(ConnectionState.CONNECTED)
  }

  fun send(frame: SystemFrame) {
    synchronized(output) { FrameFactory.write(output, frame) }
  }

  /** Blocks until the next frame; the transport is closed when the peer's stream ends. */
  fun receiveFrame(): SystemFrame = try {
    FrameFactory.read(input)
  }
  catch (e: Exception) {
    terminateTransport()
    throw e
  }

  suspend fun receiveSingleSystemFrame(): SystemFrame = withContext(Dispatchers.IO) { receiveFrame() }

  fun terminateTransport() {
    try {
      socket?.close()
      streamTransport.close()
    }
    catch (e: Exception) {
      logger<TransportWrapperImpl>().debug(e)
    }
    if (state.value != ConnectionState.CLOSED && state.value !is ConnectionState.FAULTED) state.set(ConnectionState.CLOSED)
  }

  override fun toString(): String = "Transport($id)"
}

