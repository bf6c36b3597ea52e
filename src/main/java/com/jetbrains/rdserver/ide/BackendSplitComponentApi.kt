/*
 * Serves the split-component RPC by passing each dispose subscription for a component id to the
 * shared `SplitComponentScopesManager` and returning its `Deferred` unchanged.
 */
package com.jetbrains.rdserver.ide

import com.intellij.ui.split.SplitComponentId
import com.jetbrains.rd.platform.codeWithMe.rpc.SplitComponentApi
import com.jetbrains.rdserver.ui.converters.SplitComponentScopesManager
import kotlinx.coroutines.Deferred

internal class BackendSplitComponentApi : SplitComponentApi {
  override suspend fun subscribeOnDispose(componentId: SplitComponentId): Deferred<Unit> {
    return SplitComponentScopesManager.getInstance().subscribeOnComponentDispose(componentId)
  }
}
