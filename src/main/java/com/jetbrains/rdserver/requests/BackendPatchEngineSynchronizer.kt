/*
 * Suspends until patch engine work queued for the current coroutine has been handled. When the
 * coroutine context carries synchronization data, it waits for the last queued request on the
 * current session's async request executor. Otherwise it returns at once.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.jetbrains.rd.platform.codeWithMe.patchEngine.getPatchEngineSynchronizationData
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

suspend fun awaitPatchEngine(timeout: Duration = 30.seconds) {
  val synchronizationData = getPatchEngineSynchronizationData(currentCoroutineContext())
  if (synchronizationData == null) {
    return
  }

  val appSession = ClientSessionsUtil.getCurrentSession(ApplicationManager.getApplication())
  val requestExecutor = BackendAsyncRequestExecutor.getInstance(appSession)
  // withTimeout cancels the wait and throws TimeoutCancellationException once the timeout runs
  // out, which is 30 seconds by default.
  withTimeout(timeout) {
      requestExecutor.awaitRequest(synchronizationData.lastQueuedRequest)
  }
}
