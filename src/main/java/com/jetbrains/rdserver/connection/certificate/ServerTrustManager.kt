/*
 * Server-side trust manager that admits a client TLS peer only if the connection session id
 * carried in its certificates is accepted. During the handshake, checkHandshakeTrusted builds
 * SecureClientData from the certificate list and reads its connectionSessionId. When
 * acceptAnySession is set, any id is accepted and logged. Otherwise the injected
 * checkSessionAccepted callback decides, and a refusal becomes an IllegalStateException.
 * Server-certificate checks always throw, because this instance only judges clients.
 */
package com.jetbrains.rdserver.connection.certificate

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.protocol.channel.certificate.RemoteTrustManager
import com.jetbrains.rdserver.startup.SecureClientData
import java.security.cert.X509Certificate

internal class ServerTrustManager(private val acceptAnySession: Boolean,
                                  private val checkSessionAccepted: (String?) -> Boolean) :
  RemoteTrustManager() {

  companion object {
    private val logger = Logger.getInstance(Companion::class.java)
  }

  override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
    checkTrusted(chain.toList())
  }

  override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
    throw UnsupportedOperationException("Server trust check on a server side is not possible. " +
                                          "Please make sure the manager instance is used on a server side.")
  }

  /**
   * Checks that the session carried by the client [certificates] is accepted.
   */
  override fun checkHandshakeTrusted(certificates: List<X509Certificate>) {
    logger.debug { "Check handshake trusted" }
    val secureClientData = SecureClientData(certificates)
    // A null session id is passed unchanged to the callback, so the callback alone decides whether
    // a missing id is accepted.
    checkClientCertificates(secureClientData.connectionSessionId, acceptAnySession)
  }

  private fun checkClientCertificates(sessionId: String?, acceptAnySession: Boolean) {
    // This path skips the callback completely, so even a null session id is accepted here.
    if (acceptAnySession) {
      logger.info("Accepting session (id: $sessionId) because this wire accepts any session")
    } else if (!this.checkSessionAccepted(sessionId)) {
      throw IllegalStateException("Session (id: $sessionId) was declined")
    }
  }
}
