// Stand-in for the IDE platform: turns values of one platform type into values sent over RPC, and back.
package com.intellij.ide.rpc

import fleet.openmap.SerializedValue
import kotlin.reflect.KClass

abstract class CustomTypeRpcSerializer<T : Any>(val klass: KClass<T>) {
  /** The value as sent, or null when it cannot be sent. */
  abstract fun serialize(value: T): SerializedValue?

  /** The value received, or null when it cannot be restored. */
  abstract fun deserialize(serializedValue: SerializedValue): T?
}
