// Stand-in for the IDE platform: a component manager whose services can be requested from coroutines.
package com.intellij.openapi.components

import kotlinx.coroutines.CoroutineScope

interface ComponentManagerEx : ComponentManager {
  suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T

  /** The class registered to implement the service, or null when none is. */
  fun getServiceImplementation(key: Class<*>): Class<*>?

  /** The scope of the container: cancelled when it is disposed. */
  fun getCoroutineScope(): CoroutineScope
}
