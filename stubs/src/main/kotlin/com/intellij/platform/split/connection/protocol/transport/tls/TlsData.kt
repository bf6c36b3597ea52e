// Stand-in for the split-connection library: TLS settings of a transport, and the handshake over a socket.
package com.intellij.platform.split.connection.protocol.transport.tls

import com.intellij.platform.split.connection.base.SelfSignedCertificate
import com.intellij.platform.split.connection.protocol.channel.certificate.RemoteTrustManager
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

class TlsData(
  val isServer: Boolean,
  val trustManager: RemoteTrustManager,
  val certificateProvider: () -> SelfSignedCertificate.SelfSignedCertificateData,
) {
  /** Layers TLS over [socket] and completes the handshake; the server requires the client's certificates. */
  fun handshake(socket: Socket, timeoutMillis: Int): SSLSocket {
    val context = SSLContext.getInstance("TLS")
    context.init(certificateProvider().keyManagers(), arrayOf(trustManager), SecureRandom())
    val host = socket.inetAddress?.hostAddress ?: "localhost"
    val ssl = context.socketFactory.createSocket(socket, host, socket.port, true) as SSLSocket
    ssl.useClientMode = !isServer
    if (isServer) ssl.needClientAuth = true
    ssl.soTimeout = timeoutMillis
    ssl.startHandshake()
    ssl.soTimeout = 0
    return ssl
  }
}
