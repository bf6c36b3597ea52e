// Stand-in for the IDE platform: values of the IDE's own types (documents, files, ...) in calls between backend and frontend.
package com.intellij.ide.rpc

import fleet.openmap.SerializedValue
import kotlin.reflect.KClass

/** Turns values of [klass] into the form a call carries to a frontend, and back; null where a value cannot be carried. */
abstract class CustomTypeRpcSerializer<T : Any>(val klass: KClass<T>) {
  abstract fun serialize(value: T): SerializedValue?

  abstract fun deserialize(serializedValue: SerializedValue): T?
}
