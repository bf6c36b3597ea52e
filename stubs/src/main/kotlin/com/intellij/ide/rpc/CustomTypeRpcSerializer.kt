// Stand-in for the IDE platform: turns values of one platform type into values sent over RPC, and back.
package com.intellij.ide.rpc

import com.intellij.openapi.extensions.ExtensionPointName
import fleet.openmap.SerializedValue
import kotlin.reflect.KClass

abstract class CustomTypeRpcSerializer<T : Any>(val klass: KClass<T>) {
  /** The value as sent, or null when it cannot be sent. */
  abstract fun serialize(value: T): SerializedValue?

  /** The value received, or null when it cannot be restored. */
  abstract fun deserialize(serializedValue: SerializedValue): T?

  /** The RPC layer's side: values of the types that have a serializer registered. */
  companion object {
    private val EP_NAME = ExtensionPointName<CustomTypeRpcSerializer<*>>("com.intellij.platform.rpc.customTypeRpcSerializer", CustomTypeRpcSerializer::class.java)

    /** How a call carries [value]; null when no serializer takes its type or it cannot be carried. */
    @Suppress("UNCHECKED_CAST")
    fun serializeValue(value: Any): SerializedValue? =
      EP_NAME.extensionList.firstOrNull { it.klass.isInstance(value) }?.let { (it as CustomTypeRpcSerializer<Any>).serialize(value) }

    fun <T : Any> deserializeValue(serializedValue: SerializedValue, klass: KClass<T>): T? =
      EP_NAME.extensionList.firstOrNull { it.klass == klass }?.deserialize(serializedValue)?.let { klass.java.cast(it) }
  }
}
