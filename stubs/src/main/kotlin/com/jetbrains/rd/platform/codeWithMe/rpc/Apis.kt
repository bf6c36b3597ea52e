// Stand-in for the protocol library's IDE integration: remote APIs the host offers about itself and its split components.
package com.jetbrains.rd.platform.codeWithMe.rpc

import com.intellij.ui.split.SplitComponentId
import kotlinx.coroutines.Deferred

interface HostIdeInfoApi {
  suspend fun getHostProductCode(): String
}

interface SplitComponentApi {
  /** Completes when the host's split component [componentId] is disposed. */
  suspend fun subscribeOnDispose(componentId: SplitComponentId): Deferred<Unit>
}
