/*
 * Serializes a key that has a fallback and checks two things. The value under
 * TextAttributesKeyModelSerializer must be the key's model with its fallback nested. Deserializing
 * that value must give null.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TextAttributeKeySerializerTest {
  @Test
  fun `a text attributes key goes out over RPC as its model with its fallback chain, and nothing comes back`() {
    val key = TextAttributesKey.createTextAttributesKey("RPC_TEST_KEY", TextAttributesKey.createTextAttributesKey("RPC_TEST_BASE"))
    val serializer = BackendTextAttributeKeySerializer()
    val value = serializer.serialize(key)
    assertEquals(IdeaTextAttributesKey(IdeaTextAttributesKey(null, "RPC_TEST_BASE"), "RPC_TEST_KEY"), value[TextAttributesKeyModelSerializer])
    // The serializer sends keys to the client but rebuilds none from a value.
    assertNull(serializer.deserialize(value))
  }
}
