// Stand-in for the split-connection library: self-signed certificates, made with BouncyCastle.
package com.intellij.platform.split.connection.base

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object SelfSignedCertificate {
  /** A certificate with its key; [chain] starts with [certificate] and ends with the self-signed root. */
  class SelfSignedCertificateData(
    val certificate: X509Certificate,
    val privateKey: PrivateKey,
    val chain: List<X509Certificate>,
    private val password: CharArray,
  ) {
    fun keyManagers(): Array<KeyManager> {
      val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
      keyStore.setKeyEntry("key", privateKey, password, chain.toTypedArray())
      return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
    }
  }

  /** Signed by [issuer] when one is given, else by its own key. */
  fun generateNewCertificate(
    password: CharArray,
    subject: X500Name,
    issuer: SelfSignedCertificateData?,
    validityDays: Int,
    serialNumber: Long,
  ): SelfSignedCertificateData {
    val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val now = System.currentTimeMillis()
    val issuerName = issuer?.let { X500Name.getInstance(it.certificate.subjectX500Principal.encoded) } ?: subject
    val builder = JcaX509v3CertificateBuilder(
      issuerName, BigInteger.valueOf(serialNumber), Date(now - TimeUnit.MINUTES.toMillis(1)),
      Date(now + TimeUnit.DAYS.toMillis(validityDays.toLong())), subject, keyPair.public)
    val signer = JcaContentSignerBuilder("SHA256withRSA").build(issuer?.privateKey ?: keyPair.private)
    val certificate = JcaX509CertificateConverter().getCertificate(builder.build(signer))
    return SelfSignedCertificateData(certificate, keyPair.private, listOf(certificate) + (issuer?.chain ?: emptyList()), password)
  }
}
