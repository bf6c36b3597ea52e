/*
 * Encodes RdDocumentId for kotlinx serialization by writing it with the rd framework's polymorphic
 * marshallers into bytes and carrying those bytes as a Blob. Decoding reverses these steps. Each
 * instance builds one SerializationCtx, from the IDE root marshallers and stable identities, and
 * both directions share it.
 */
package com.jetbrains.rdserver.document

import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities

import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class RdDocumentIdKSerializer(private val abstractDeclaration: IAbstractDeclaration<RdDocumentId>) : KSerializer<RdDocumentId> {
  private val serializer: KSerializer<Blob> = BlobSerializer
  private val context: SerializationCtx = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)

  override val descriptor: SerialDescriptor
    get() = serializer.descriptor

  override fun deserialize(decoder: Decoder) = run {
    val blob = serializer.deserialize(decoder)
    val byteBuffer = UnsafeBuffer(blob.bytes)
    // Reading goes through the abstract declaration given at construction, so the concrete id type
    // is chosen from what was written.
    context.serializers.readPolymorphic(context, byteBuffer, abstractDeclaration) as RdDocumentId
  }

  override fun serialize(encoder: Encoder, value: RdDocumentId) {
    val byteBuffer = UnsafeBuffer(ByteArray(20))
    // Writing is polymorphic, so the bytes identify the concrete id type for the matching
    // polymorphic read.
    context.serializers.writePolymorphic(context, byteBuffer, value)
    val byteArray = byteBuffer.array
    serializer.serialize(encoder, Blob(byteArray))
  }

  override fun toString(): String = "KSerializer<${RdDocumentId::class.simpleName}>"
}
