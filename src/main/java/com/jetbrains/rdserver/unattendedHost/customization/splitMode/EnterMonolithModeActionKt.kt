/*
 * Decides whether monolith mode is offered: the application must be internal, the frontend must
 * have been started from the backend, the current session must be the controller, and there must
 * be no guest app sessions.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.jetbrains.rdserver.unattendedHost.customization.SplitModeCustomization

fun isRunMonolithAvailable(): Boolean {
  return ApplicationManager.getApplication().run {
    isInternal
            && SplitModeCustomization.instance.isFrontendStartedFromBackend() && ClientSessionsUtil.getCurrentSession(this).isController && ClientSessionsManager.getAppSessions(
      ClientKind.GUEST).isEmpty()
  }
}
