/*
 * Decides whether the split-mode restart may be offered: only in an internal build whose frontend
 * was not launched from this backend, whose current session is local, and which has no remote
 * sessions.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.currentSession
import com.jetbrains.rdserver.unattendedHost.customization.SplitModeCustomization

fun isRunSplitAvailable(): Boolean {
  return ApplicationManager.getApplication().isInternal
         && !SplitModeCustomization.getInstance().isFrontendStartedFromBackend()
         && ApplicationManager.getApplication().currentSession.isLocal
         && ClientSessionsManager.getAppSessions(ClientKind.REMOTE).isEmpty()
}
