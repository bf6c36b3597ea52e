/*
 * Serializes a Swing component paired with a disposable as a LuxComponentDto holding its Lux id
 * and data id, but only on a remote development host. Deserialization is not supported and returns
 * null.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.ide.rpc.ComponentWithDisposable
import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.idea.AppMode
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rd.platform.codeWithMe.lux.LuxComponentDto
import com.jetbrains.rd.util.reactive.getValueOrThrow
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent

import fleet.openmap.SerializedValue

class BackendComponentRpcSerializer : CustomTypeRpcSerializer<ComponentWithDisposable>(
    ComponentWithDisposable::class
) {
  override fun serialize(value: ComponentWithDisposable): SerializedValue? {
    if (!AppMode.isRemoteDevHost()) {
      return null
    }

    // The transfer component is bound to a lifetime that ends when the value's disposable is
    // disposed.
    val transferComponent = createDirectTransferComponent(
      value.disposable.createLifetime(),
      null,
      value.component,
    ) as BeneluxView
    val componentId = transferComponent.luxId
    // Throws if the data id has no value yet.
    val dataId = transferComponent.dataId.getValueOrThrow()

    val valueToSerialize = LuxComponentDto(componentId, dataId)
    val typeToSerializeAs = LuxComponentDto.serializer()
    return SerializedValue.fromDeserializedValue(valueToSerialize, typeToSerializeAs)
  }

  override fun deserialize(serializedValue: SerializedValue): ComponentWithDisposable? {
    return null
  }

}
