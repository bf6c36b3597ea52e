// Stand-in for the IDE platform: an extension that serializes the value of one data key for the other side.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.serialization.KSerializer

interface CustomDataContextSerializer<T : Any> {
  val key: DataKey<T>
  val serializer: KSerializer<T>

  companion object {
    val EP_NAME: ExtensionPointName<CustomDataContextSerializer<*>> =
      ExtensionPointName("com.intellij.customDataContextSerializer", CustomDataContextSerializer::class.java)
  }
}
