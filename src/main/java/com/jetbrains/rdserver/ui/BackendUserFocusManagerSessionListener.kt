/*
 * Recomputes the project's user focus whenever a remote client's project session finishes
 * initializing, so the new session starts from an up-to-date focus value.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener

private class BackendUserFocusManagerSessionListener : RemoteClientSessionListener {
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    UserFocusManager.getInstance(session.project).updateCurrentFocus()
  }
}
