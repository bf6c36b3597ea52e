/*
 * Extracts a guest's identity from its two-certificate TLS chain. The session certificate's
 * subject supplies the user name, optional session id, install id, ClientId and optional
 * single-use token, and its notBefore date is kept. The self-signed certificate supplies the
 * fingerprint. Construction throws on a wrong certificate count, unrelated certificates or a
 * missing required attribute.
 */
package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.platform.util.getSha3Fingerprint
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils

class SecureClientData(certificates: List<X509Certificate>) {
  val connectionSessionId: String?
  val userName: String
  val clientId: ClientId
  val clientAnonymizedInstallId: String
  val clientFingerprint: String
  val singleUseToken: String?
  val issuedOn: Date

  companion object {
    /**
     * Every character outside this set becomes an underscore, for example "id*1" becomes "id_1".
     */
    private val notAllowedCharactersRegex = Regex("[^a-zA-Z0-9\\-_:\\s.,/+]")
  }

  private fun String.sanitizeString() = replace(notAllowedCharactersRegex, "_")

  private fun String.sanitizeUserVisibleString() = replace(RdConstants.notAllowedNameCharactersRegex, "_")

  /**
   * Returns null both when the attribute is absent and when it has more than one value.
   */
  private fun X500Name.getComponent(identifier: ASN1ObjectIdentifier): String? {
    val components = getRDNs(identifier)
      .flatMap { it.typesAndValues.toList() }
      .map { IETFUtils.valueToString(it.value) }
    return components.singleOrNull()
  }

  init {
    logger.debug{ "Create secure client data" }

    // Throws IllegalArgumentException unless exactly two certificates are present.
    require(certificates.size == 2) {
      "Exactly two certificates must be in guest certification chain, but got ${certificates.size}: ${certificates.joinToString { it.subjectX500Principal.toString() }}"
    }

    // Works with either order: the certificate whose issuer is the other one's subject is the
    // session certificate.
    val (sessionCert, selfSignedCert) = when {
      certificates[0].subjectX500Principal == certificates[1].issuerX500Principal -> certificates[1] to certificates[0]
      certificates[0].issuerX500Principal == certificates[1].subjectX500Principal -> certificates[0] to certificates[1]
      else -> error("Certificates in guest certification chain look unrelated")
    }
    val connectionData = X500Name.getInstance(sessionCert.subjectX500Principal.encoded)

    // getWireGroup compares this date so that only a newer certificate replaces a client's group.
    issuedOn = sessionCert.notBefore

    connectionSessionId = connectionData.getComponent(BCStyle.SERIALNUMBER)?.sanitizeString()

    userName = connectionData.getComponent(BCStyle.CN)?.sanitizeUserVisibleString()
               ?: error("There is no UserName in certificate")

    clientAnonymizedInstallId = connectionData.getComponent(BCStyle.T)?.sanitizeString()
                                ?: error("There is no clientAnonymizedInstallId in certificate")

    val clientIdValue = connectionData.getComponent(BCStyle.UNIQUE_IDENTIFIER)?.sanitizeString()
                        ?: error("There is no ClientId in certificate")
    clientId = ClientId(clientIdValue)

    // The fingerprint comes from the self-signed certificate, not the session certificate, and
    // checkBeforeProtocolTrusted expects it as the ClientId prefix.
    clientFingerprint = selfSignedCert.getSha3Fingerprint()

    // Read as it is, with no character replacement, and null when the attribute is absent.
    singleUseToken = connectionData.getComponent(BCStyle.PSEUDONYM)
  }
}
