/*
 * A singleton kotlinx serializer for ShortcutModel that passes every call, descriptor included, to
 * a single ShortcutModelRdSerializer.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ShortcutModel
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object ShortcutModelSerializer : KSerializer<ShortcutModel> {
  /**
   * Here ShortcutModel refers to its companion, which serves as the IAbstractDeclaration.
   */
  private val delegate = ShortcutModelRdSerializer(ShortcutModel)
  override fun serialize(encoder: Encoder, value: ShortcutModel) = delegate.serialize(encoder, value)
  override fun deserialize(decoder: Decoder): ShortcutModel = delegate.deserialize(decoder)
  override val descriptor: SerialDescriptor
    get() = delegate.descriptor
}
