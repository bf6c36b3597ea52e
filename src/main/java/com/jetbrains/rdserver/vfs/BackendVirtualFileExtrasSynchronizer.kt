package com.jetbrains.rdserver.vfs

import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

private val logger = logger<BackendVirtualFileExtrasSynchronizer>()

/**
 * Each new value cancels the still-running action for the previous one; the collector lives as
 * long as the scope.
 */
private fun <T> Flow<T>.collectLatestIn(scope: CoroutineScope, action: suspend (T) -> Unit) {
  scope.launch {
    this@collectLatestIn.collectLatest(action)
  }
}
