/*
 * Lazily generates one self-signed host certificate on first access and reuses it after that.
 */
package com.jetbrains.rdserver.connection

import com.intellij.platform.split.connection.base.SelfSignedCertificate
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.RFC4519Style
import org.jetbrains.annotations.ApiStatus
import java.util.UUID

@ApiStatus.Internal
val remoteDevHostCertificate = lazy {
  SelfSignedCertificate.generateNewCertificate(
    UUID.randomUUID().toString().toCharArray(),
    X500NameBuilder()
      .addRDN(RFC4519Style.cn, UUID.randomUUID().toString())
      .build(),
    null,
    365,
    1
  )
}
