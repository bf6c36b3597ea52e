/*
 * Serializes text attributes keys for RPC through their model form; only the outbound direction
 * works.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.editor.colors.TextAttributesKey
import fleet.openmap.SerializedValue

internal class BackendTextAttributeKeySerializer : CustomTypeRpcSerializer<TextAttributesKey>(TextAttributesKey::class) {
  override fun serialize(value: TextAttributesKey): SerializedValue {
    return SerializedValue.fromDeserializedValue(value.toModel(), TextAttributesKeyModelSerializer)
  }

  /**
   * Always returns null, so callers that read this type back get no key.
   */
  override fun deserialize(serializedValue: SerializedValue): TextAttributesKey? {
    //deserialization is not supported here
    return null
  }
}
