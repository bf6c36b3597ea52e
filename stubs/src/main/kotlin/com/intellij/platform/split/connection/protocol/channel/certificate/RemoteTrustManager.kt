// Stand-in for the split-connection library: a trust manager that keeps the peer's certificates once they are trusted.
package com.intellij.platform.split.connection.protocol.channel.certificate

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

abstract class RemoteTrustManager : X509TrustManager {
  @Volatile
  var certificates: List<X509Certificate> = emptyList()
    private set

  /** Throws when the peer's certificate chain is not trusted. */
  abstract fun checkHandshakeTrusted(certificates: List<X509Certificate>)

  protected fun checkTrusted(chain: List<X509Certificate>) {
    checkHandshakeTrusted(chain)
    certificates = chain
  }

  override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
