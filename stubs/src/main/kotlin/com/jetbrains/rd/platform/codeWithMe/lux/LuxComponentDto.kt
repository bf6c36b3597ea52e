// Stand-in for the protocol library's IDE integration: a host component shown to the client as a lux view.
package com.jetbrains.rd.platform.codeWithMe.lux

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/** The lux id of the view and the data id of its control. */
data class LuxComponentDto(val componentId: Int, val dataId: Int) {
  companion object {
    fun serializer(): KSerializer<LuxComponentDto> = Serializer
  }

  private object Serializer : KSerializer<LuxComponentDto> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("LuxComponentDto") {
      element<Int>("componentId")
      element<Int>("dataId")
    }

    override fun serialize(encoder: Encoder, value: LuxComponentDto) = encoder.encodeStructure(descriptor) {
      encodeIntElement(descriptor, 0, value.componentId)
      encodeIntElement(descriptor, 1, value.dataId)
    }

    override fun deserialize(decoder: Decoder): LuxComponentDto = decoder.decodeStructure(descriptor) {
      var componentId = -1
      var dataId = -1
      while (true) {
        when (val index = decodeElementIndex(descriptor)) {
          0 -> componentId = decodeIntElement(descriptor, 0)
          1 -> dataId = decodeIntElement(descriptor, 1)
          CompositeDecoder.DECODE_DONE -> break
          else -> error("Unexpected index $index")
        }
      }
      LuxComponentDto(componentId, dataId)
    }
  }
}
