/*
 * Converts a ShortcutModel to and from kotlinx.serialization by way of the rd framework. On write,
 * rd polymorphic marshallers encode the model into a byte buffer, and those bytes are then written
 * as a Blob through BlobSerializer. Reading reverses this: it decodes the Blob and then reads its
 * bytes polymorphically against the supplied declaration. Each instance builds one rd
 * serialization context, and both directions share it.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.ide.model.ShortcutModel
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class ShortcutModelRdSerializer(private val abstractDeclaration: IAbstractDeclaration<ShortcutModel>) : KSerializer<ShortcutModel> {

  private val serializer = BlobSerializer
  private val context = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)

  /**
   * The descriptor is the Blob's, so kotlinx formats see the model as an opaque blob of bytes.
   */
  override val descriptor: SerialDescriptor = serializer.descriptor

  override fun deserialize(decoder: Decoder): ShortcutModel {
    val blob = serializer.deserialize(decoder)
    val byteBuffer = UnsafeBuffer(blob.bytes)
    // The declaration passed to the constructor steers the polymorphic read, and the result is
    // cast back to ShortcutModel.
    return context.serializers.readPolymorphic(context, byteBuffer, abstractDeclaration) as ShortcutModel
  }

  override fun toString(): String {
    return "KSerializer<${ShortcutModel::class.simpleName}>"
  }

  override fun serialize(encoder: Encoder, value: ShortcutModel) {
    // The byte array starts with 20 bytes, and whatever the rd writer leaves in the backing array
    // is what goes into the Blob.
    val byteBuffer = UnsafeBuffer(ByteArray(20))
    context.serializers.writePolymorphic(context, byteBuffer, value)
    val byteArray = byteBuffer.array
    serializer.serialize(encoder, Blob(byteArray))
  }

}
