// Stand-in for the thin client, another program: it connects to the host's listener over loopback, goes through the host's handshake (TLS with its certificates, transport index, acceptance, wire status) and then works on the host's protocol models in the same JVM, as there is no serialising wire.
package com.jetbrains.thinclient

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.base.SelfSignedCertificate
import com.intellij.platform.split.connection.protocol.WireConnectStatus
import com.intellij.platform.split.connection.protocol.channel.certificate.RemoteTrustManager
import com.intellij.platform.split.connection.protocol.channel.frame.FrameFactory
import com.intellij.platform.split.connection.protocol.channel.frame.TransportAcceptanceFrame
import com.intellij.platform.split.connection.protocol.channel.frame.WireHeldFrame
import com.intellij.platform.split.connection.protocol.channel.frame.WireStatusFrame
import com.intellij.platform.split.connection.protocol.transport.tls.TlsData
import com.intellij.platform.split.connection.protocol.wire.SecureWireOverStreamTransport
import com.jetbrains.codeWithMe.model.ClientTerminatedInfo
import com.jetbrains.codeWithMe.model.codeWithMeConnectionExtModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.platform.util.getSha3Fingerprint
import com.jetbrains.rd.util.lifetime.isAlive
import java.awt.EventQueue
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.Socket
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle

/** The host refused the client; [status] says how. */
class ConnectionRefusedException(val status: WireConnectStatus?, message: String) : Exception(message)

/**
 * A client with its own certificate: a self-signed root that identifies it (its fingerprint starts the client id) and a
 * session certificate that names the user, the client id and the host session it joins.
 */
class ThinClient(val userName: String, private val sessionId: String, clientId: ClientId? = null) {
  private val root = SelfSignedCertificate.generateNewCertificate(
    UUID.randomUUID().toString().toCharArray(), X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, userName).build(), null, 365, 1)
  val fingerprint: String = root.certificate.getSha3Fingerprint()
  val clientId: ClientId = clientId ?: ClientId("$fingerprint-${UUID.randomUUID()}")
  private var transportIndex = 0
  private var connection: Connection? = null

  private fun sessionCertificate(): SelfSignedCertificate.SelfSignedCertificateData {
    val subject = X500NameBuilder(BCStyle.INSTANCE)
      .addRDN(BCStyle.CN, userName)
      .addRDN(BCStyle.T, "install-$fingerprint")
      .addRDN(BCStyle.UNIQUE_IDENTIFIER, clientId.value)
      .addRDN(BCStyle.SERIALNUMBER, sessionId)
      .build()
    return SelfSignedCertificate.generateNewCertificate(UUID.randomUUID().toString().toCharArray(), subject, root, 1, 2)
  }

  /**
   * A connection whose wire the host accepted; [protocol] is the host's protocol of this client's wire, and once that
   * wire has ended, of the wire the client connected with since.
   */
  inner class Connection internal constructor(private val socket: SSLSocket, val pin: String?, val reusedWire: Boolean) {
    @Volatile private var delivered: IProtocol? = null

    val protocol: IProtocol
      get() = delivered?.takeIf { it.lifetime.isAlive }
              ?: (SecureWireOverStreamTransport.deliveringProtocol(clientId)?.get(30, TimeUnit.SECONDS)
                  ?: throw ConnectionRefusedException(null, "The host has no wire for $clientId")).also { delivered = it }

    /** Acts as the client: on the event dispatch thread, with changes delivered to the host as the peer's, under this client's id. */
    fun <T> act(action: (IProtocol) -> T): T {
      var result: Result<T>? = null
      val run = { result = runCatching { ClientId.withClientId(clientId) { RdReactiveBase.fromOtherSide { action(protocol) } } } }
      if (EventQueue.isDispatchThread()) run() else EventQueue.invokeAndWait(run)
      return result!!.getOrThrow()
    }

    /** Drops the connection as a lost network would: the host keeps the wire for its retention period. */
    fun disconnect() = socket.close()

    /** Tells the host the client is closing, then disconnects; the client holds no wire any more. */
    fun terminate() {
      act { it.codeWithMeConnectionExtModel.clientTerminated.fire(ClientTerminatedInfo(clientId.value)) }
      disconnect()
      if (connection === this) connection = null
    }
  }

  /** Connects through the whole handshake; throws [ConnectionRefusedException] when the host refuses. */
  fun connect(address: InetAddress, port: Int): Connection {
    val trustManager = object : RemoteTrustManager() {
      override fun checkHandshakeTrusted(certificates: List<X509Certificate>) {}

      override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = checkTrusted(chain.toList())

      override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) = checkTrusted(chain.toList())
    }
    val certificate = sessionCertificate()
    val socket = try {
      TlsData(false, trustManager) { certificate }.handshake(Socket(address, port), 30_000)
    }
    catch (e: java.io.IOException) {
      throw ConnectionRefusedException(null, "The TLS handshake failed: $e")
    }
    try {
      val input = DataInputStream(socket.inputStream)
      val output = DataOutputStream(socket.outputStream)
      FrameFactory.write(output, FrameFactory.createTransportIndexFrame(transportIndex++))
      val acceptance = FrameFactory.read(input)
      if ((acceptance as? TransportAcceptanceFrame)?.accepted != true) throw ConnectionRefusedException(null, "The transport was declined")
      FrameFactory.write(output, WireHeldFrame(connection != null))
      val reuse = FrameFactory.read(input) as WireStatusFrame
      val reused = reuse.data.firstOrNull() == 1.toByte()
      var pin: String? = null
      while (true) {
        val frame = FrameFactory.read(input) as WireStatusFrame
        when (frame.status) {
          WireConnectStatus.JOIN_PIN -> pin = frame.data.joinToString(" ")
          WireConnectStatus.ACCEPTED -> return Connection(socket, pin, reused).also { connection = it }
          else -> throw ConnectionRefusedException(frame.status, frame.message)
        }
      }
    }
    catch (e: Exception) {
      socket.close()
      if (e is ConnectionRefusedException) throw e
      throw ConnectionRefusedException(null, "The host closed the connection: $e")
    }
  }

  companion object {
    /** Connects to a host in another process: `ThinClient <port> <session id> [user]`. Working on the models needs the host's JVM. */
    @JvmStatic
    fun main(args: Array<String>) {
      val client = ThinClient(args.getOrElse(2) { "user" }, args[1])
      try {
        val connection = client.connect(InetAddress.getLoopbackAddress(), args[0].toInt())
        println("Accepted as ${client.clientId} (pin ${connection.pin})")
      }
      catch (e: ConnectionRefusedException) {
        println("Refused: ${e.status} ${e.message}")
      }
    }
  }
}
