/*
 * Hands out the coroutine scope given to this service through a companion getter, so debugger code
 * without a service reference can launch work in it.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope

@Service
internal class BackendDebuggerScopeHolder(private val coroutineScope: CoroutineScope) {
  companion object {
    val coroutineScope: CoroutineScope
      get() = service<BackendDebuggerScopeHolder>().coroutineScope
  }
}
