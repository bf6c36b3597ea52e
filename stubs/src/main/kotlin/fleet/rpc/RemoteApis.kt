// Stand-in for fleet's RPC library: the descriptor of a remote API, by its interface.
package fleet.rpc

import kotlin.reflect.KClass

class RemoteApiDescriptor<T : Any>(val apiClass: KClass<T>) {
  override fun equals(other: Any?): Boolean = other is RemoteApiDescriptor<*> && other.apiClass == apiClass

  override fun hashCode(): Int = apiClass.hashCode()

  override fun toString(): String = "RemoteApiDescriptor(${apiClass.qualifiedName})"
}

inline fun <reified T : Any> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class)
