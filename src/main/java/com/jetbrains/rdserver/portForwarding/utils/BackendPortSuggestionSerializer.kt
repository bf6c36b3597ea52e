/*
 * Turns a port suggestion into the text of its suggestion id and back, so that a client can name a
 * suggestion in an action's data context and the host can get back the same object from the
 * sessions' map. Writing reads the id through the SuggestionHolder wrapper, and reading parses the
 * text as a UUID and then looks it up.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.ide.CustomDataContextSerializer
import com.intellij.openapi.actionSystem.DataKey
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The port suggestion a client names in an action's data by its suggestion id, as the sessions' suggestions hold it. */
internal class BackendPortSuggestionSerializer : CustomDataContextSerializer<Suggestion> {
  override val key: DataKey<Suggestion> get() = PortForwardingDataKeys.SUGGESTION
  override val serializer: KSerializer<Suggestion> get() = Serializer

  private object Serializer : KSerializer<Suggestion> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PortForwardingSuggestion", PrimitiveKind.STRING)

    /**
     * The value must be a SuggestionHolder, since the cast fails for any other Suggestion; the id
     * is written as the UUID's standard text.
     */
    override fun serialize(encoder: Encoder, value: Suggestion) =
      encoder.encodeString((value as SuggestionHolder).suggestion.suggestionId.toString())

    override fun deserialize(decoder: Decoder): Suggestion {
      val id = decoder.decodeString()
      // Text that is not a UUID becomes null instead of an exception, so a malformed id and an
      // unknown id both end in the same SerializationException.
      val uuid = runCatching { UUID.fromString(id) }.getOrNull()
      return uuid?.let { PortForwardingSessionUtils.sessionsMap[it] } ?: throw SerializationException("No port suggestion $id")
    }
  }
}
