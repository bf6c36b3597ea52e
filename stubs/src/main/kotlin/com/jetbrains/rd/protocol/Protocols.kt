// Stand-in for the protocol library's IDE integration: marshallers and identities of the IDE's protocols, and the modality rules of protocol entities.
package com.jetbrains.rd.protocol

import com.intellij.openapi.application.ModalityState
import com.jetbrains.rd.framework.IMarshallersProvider
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.util.lifetime.Lifetime

/** Model marshallers register themselves on first use, so there is nothing to register up front. */
object IdeRootMarshallersProvider : IMarshallersProvider {
  override fun registerMarshallers(serializers: Serializers) {}
}

/** Identities that are the same in every run, for values stored outside a protocol. */
object StableIdentities : Identities(IdKind.Server)

/** The modality in which messages of an entity are processed. Messages here are processed at once, in any modality, so
 * there is nothing to change. */
class PermittedModalityProtocolEntities {
  fun allowAnyModalityPumpingUnder(lifetime: Lifetime, entity: Any) {}

  fun setModalityForPumping(lifetime: Lifetime, entity: Any, modality: ModalityState) {}

  companion object {
    @get:JvmName("theInstance")
    val instance: PermittedModalityProtocolEntities = PermittedModalityProtocolEntities()

    @JvmStatic
    fun getInstance(): PermittedModalityProtocolEntities = instance
  }
}
