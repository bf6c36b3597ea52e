/*
 * Bridges an rd-protocol ActionTimestampSetModel into kotlinx.serialization by wrapping its
 * rd-marshalled bytes in a Blob. Writing marshals the model into an UnsafeBuffer and hands the
 * buffer's array to BlobSerializer; reading reverses this, taking the Blob's bytes and
 * unmarshalling them. The serial descriptor is the Blob's, so other formats see the model as an
 * opaque blob.
 */
package com.jetbrains.rdserver.vfs

import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal class BackendRdActionTimestampModelKSerializer(private val marshaller: IMarshaller<ActionTimestampSetModel>) : KSerializer<ActionTimestampSetModel> {
  private val serializer: KSerializer<fleet.rpc.core.Blob> = BlobSerializer
  /**
   * Built once per instance and shared by read and write, so both directions use the same
   * marshaller registry and identities.
   */
  private val ctx: SerializationCtx = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)

  override val descriptor: SerialDescriptor get() = serializer.descriptor

  override fun deserialize(decoder: Decoder): ActionTimestampSetModel {
    val blob = serializer.deserialize(decoder)
    val buffer = UnsafeBuffer(blob.bytes)
    val model = marshaller.read(ctx, buffer)
    return model
  }

  override fun serialize(encoder: Encoder, value: ActionTimestampSetModel) {
    val buffer = UnsafeBuffer(ByteArray(20))
    marshaller.write(ctx, buffer, value)
    serializer.serialize(encoder, Blob(buffer.array))
  }

  override fun toString(): String = "KSerializer<${ActionTimestampSetModel::class.simpleName}>"
}
