// Stand-in for fleet's RPC library: a value carried in its serialized (JSON) form.
package fleet.openmap

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class SerializedValue private constructor(val json: JsonElement) {
  operator fun <T> get(deserializer: DeserializationStrategy<T>): T = Json.decodeFromJsonElement(deserializer, json)

  override fun equals(other: Any?): Boolean = other is SerializedValue && other.json == json

  override fun hashCode(): Int = json.hashCode()

  override fun toString(): String = json.toString()

  companion object {
    fun <T> fromDeserializedValue(value: T, serializer: SerializationStrategy<T>): SerializedValue =
      SerializedValue(Json.encodeToJsonElement(serializer, value))
  }
}
