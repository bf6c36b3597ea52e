// Stand-in for the IDE platform: the backend end of its RPC; providers (plugin.xml) register the implementations of remote APIs.
package com.intellij.platform.rpc.backend

import com.intellij.openapi.extensions.ExtensionPointName
import fleet.rpc.RemoteApiDescriptor

interface RemoteApiProvider {
  fun Sink.remoteApis()

  interface Sink {
    fun <T : Any> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T)
  }

  companion object {
    val EP_NAME: ExtensionPointName<RemoteApiProvider> =
      ExtensionPointName("com.intellij.platform.rpc.backend.remoteApiProvider", RemoteApiProvider::class.java)

    /** A new implementation of the API, as a client's call reaches it; null when no provider registers one. */
    fun <T : Any> implementation(wanted: RemoteApiDescriptor<T>): T? {
      var factory: (() -> Any)? = null
      val sink = object : Sink {
        override fun <A : Any> remoteApi(descriptor: RemoteApiDescriptor<A>, implementation: () -> A) {
          if (factory == null && descriptor == wanted) factory = implementation
        }
      }
      EP_NAME.extensionList.forEach { with(it) { sink.remoteApis() } }
      return factory?.let { wanted.apiClass.java.cast(it()) }
    }
  }
}
