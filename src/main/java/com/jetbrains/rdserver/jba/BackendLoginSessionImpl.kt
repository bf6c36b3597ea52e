/*
 * Exposes a login result future as a login session: onCompleted hands out copies, so callers
 * cannot complete or cancel the original, and close cancels it.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ui.JBAccountInfoService
import java.util.concurrent.CompletableFuture

internal class BackendLoginSessionImpl(
  private val resultFuture: CompletableFuture<JBAccountInfoService.LoginResult>,
) : JBAccountInfoService.LoginSession {

  override fun onCompleted(): CompletableFuture<JBAccountInfoService.LoginResult> {
    return resultFuture.copy()
  }

  override fun close() {
    resultFuture.cancel(false)
  }
}
