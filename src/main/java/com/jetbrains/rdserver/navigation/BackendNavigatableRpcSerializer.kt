/*
 * Sends a Navigatable over RPC as a NavigatableDto whose id comes from BackendNavigatableHost only
 * at encoding time, and turns an incoming id back into the live object registered in the same
 * host.
 */
package com.jetbrains.rdserver.navigation

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.components.service
import com.intellij.pom.Navigatable
import com.jetbrains.rd.platform.codeWithMe.navigation.NavigatableDto
import fleet.openmap.SerializedValue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class BackendNavigatableRpcSerializer : CustomTypeRpcSerializer<Navigatable>(Navigatable::class) {
    override fun serialize(value: Navigatable): SerializedValue {
        // the real id is assigned only when the value is actually encoded
        val valueDto = ValueDtoPair(value, NavigatableDto(id = -1, canNavigate = value.canNavigate(), canNavigateToSource = value.canNavigateToSource()))
        // Pairing the value with LazyNavigatableSerializer postpones register until encoding, so
        // the -1 placeholder is never written.
        return SerializedValue.fromDeserializedValue(valueDto, LazyNavigatableSerializer)
    }

    override fun deserialize(serializedValue: SerializedValue): Navigatable? {
        // The incoming payload is read as a bare Int, and the result is null when no live
        // Navigatable has that id.
        val id = serializedValue.get(Int.serializer())
        val service = service<BackendNavigatableHost>()
        return service.getById(id)
    }

    private object LazyNavigatableSerializer : KSerializer<ValueDtoPair> {
        private val delegate = NavigatableDto.serializer()

        override val descriptor: SerialDescriptor
            get() = delegate.descriptor

        override fun serialize(encoder: Encoder, value: ValueDtoPair) {
            val navigatable = value.value
            val service = service<BackendNavigatableHost>()
            // Encoding the same object again yields the same id, because register returns the
            // existing mapping.
            val id = service.register(navigatable)
            val dto = NavigatableDto(id = id, canNavigate = value.dto.canNavigate, canNavigateToSource = value.dto.canNavigateToSource)
            delegate.serialize(encoder, dto)
        }

        override fun deserialize(decoder: Decoder): ValueDtoPair {
            // Incoming values never reach this method, since deserialize above reads only the id.
            error("Unsupported")
        }
    }
}
