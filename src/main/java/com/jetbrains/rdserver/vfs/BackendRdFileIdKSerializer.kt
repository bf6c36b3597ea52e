/*
 * Carries an RdFileId through kotlinx.serialization as a Blob of rd-protocol bytes. Because
 * RdFileId is abstract, the bytes are written polymorphically, so the concrete subtype is recorded
 * on write and restored on read through the supplied abstract declaration. Encoding and decoding
 * share one SerializationCtx built from the IDE root marshallers, and the descriptor is
 * BlobSerializer's.
 */
package com.jetbrains.rdserver.vfs

import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes [RdFileId] into a [Blob] using [Serializers.readPolymorphic]/[Serializers.writePolymorphic].
 */
internal class BackendRdFileIdKSerializer(
  private val declaration: IAbstractDeclaration<RdFileId>,
) : KSerializer<RdFileId> {
  private val serializer = BlobSerializer
  private val ctx = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)

  override val descriptor: SerialDescriptor get() = serializer.descriptor

  override fun deserialize(decoder: Decoder): RdFileId {
    val buffer = UnsafeBuffer(serializer.deserialize(decoder).bytes)
    // readPolymorphic uses the declaration to build the concrete subtype that writePolymorphic
    // recorded.
    return ctx.serializers.readPolymorphic(ctx, buffer, declaration)
  }

  override fun serialize(encoder: Encoder, value: RdFileId) {
    val buffer = UnsafeBuffer(ByteArray(20))
    ctx.serializers.writePolymorphic(ctx, buffer, value)
    serializer.serialize(encoder, Blob(buffer.array))
  }

  override fun toString(): String = "KSerializer<${RdFileId::class.simpleName}>"
}
