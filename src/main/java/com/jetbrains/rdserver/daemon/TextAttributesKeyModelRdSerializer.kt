/*
 * Adapts an rd protocol model to kotlinx.serialization by wrapping its rd-encoded bytes in a Blob.
 * Serialization writes the value polymorphically into a buffer and emits the buffer's array as a
 * blob. Deserialization reverses this, reading with the given abstract declaration. Both
 * directions share one context built from the IDE root marshallers and stable identities.
 */
package com.jetbrains.rdserver.daemon

import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities

import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class TextAttributesKeyModelRdSerializer(private val abstractDeclaration: IAbstractDeclaration<TextAttributesKeyModel>) : KSerializer<TextAttributesKeyModel> {
  private val serializer = BlobSerializer

  private val context = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)
  /**
   * Reusing the blob descriptor makes the value look like an opaque blob to kotlinx.serialization.
   */
  override val descriptor = serializer.descriptor
  override fun deserialize(decoder: Decoder): TextAttributesKeyModel {
    return with(context) {
      val bytes: Blob = serializer.deserialize(decoder)
      val buffer = UnsafeBuffer(bytes.bytes)
      // The abstract declaration lets readPolymorphic handle type ids it has no registered
      // concrete serializer for.
      serializers.readPolymorphic(this, buffer, abstractDeclaration) as TextAttributesKeyModel
    }
  }

  override fun serialize(encoder: Encoder, value: TextAttributesKeyModel) {
    with(context) {
      // Twenty bytes is only the starting capacity handed to the buffer.
      val buffer = UnsafeBuffer(ByteArray(20))
      serializers.writePolymorphic(this, buffer, value)
      val bytes = buffer.array
      serializer.serialize(encoder, Blob(bytes))
    }
  }

  override fun toString(): String {
    return "KSerializer<${TextAttributesKeyModel::class.simpleName}>"
  }
}
