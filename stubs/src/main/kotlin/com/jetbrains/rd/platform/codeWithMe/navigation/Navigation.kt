// Stand-in for the protocol library's IDE integration: navigatables of the host that a client can navigate to by id.
package com.jetbrains.rd.platform.codeWithMe.navigation

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

data class NavigatableDto(val id: Int, val canNavigate: Boolean, val canNavigateToSource: Boolean) {
  companion object {
    fun serializer(): KSerializer<NavigatableDto> = Serializer
  }

  private object Serializer : KSerializer<NavigatableDto> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("NavigatableDto") {
      element<Int>("id")
      element<Boolean>("canNavigate")
      element<Boolean>("canNavigateToSource")
    }

    override fun serialize(encoder: Encoder, value: NavigatableDto) = encoder.encodeStructure(descriptor) {
      encodeIntElement(descriptor, 0, value.id)
      encodeBooleanElement(descriptor, 1, value.canNavigate)
      encodeBooleanElement(descriptor, 2, value.canNavigateToSource)
    }

    override fun deserialize(decoder: Decoder): NavigatableDto = decoder.decodeStructure(descriptor) {
      var id = -1
      var canNavigate = false
      var canNavigateToSource = false
      while (true) {
        when (val index = decodeElementIndex(descriptor)) {
          0 -> id = decodeIntElement(descriptor, 0)
          1 -> canNavigate = decodeBooleanElement(descriptor, 1)
          2 -> canNavigateToSource = decodeBooleanElement(descriptor, 2)
          CompositeDecoder.DECODE_DONE -> break
          else -> error("Unexpected index $index")
        }
      }
      NavigatableDto(id, canNavigate, canNavigateToSource)
    }
  }
}

interface NavigatableApi {
  suspend fun navigate(id: Int, requestFocus: Boolean)
}
