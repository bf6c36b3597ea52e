// Stand-in for the IDE platform: a service that may take over action updates; none is registered by default.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.application.ApplicationManager

interface ActionUpdaterInterceptor {
  suspend fun <T> runUpdateSessionForInputEvent(
    actions: List<AnAction>,
    dataContext: DataContext,
    place: String,
    updateSession: SuspendingUpdateSession,
    original: suspend (List<AnAction>) -> T,
  ): T = original(actions)

  companion object {
    /** True when no interceptor service is registered. */
    fun isDefaultImpl(): Boolean = ApplicationManager.getApplication().getService(ActionUpdaterInterceptor::class.java) == null
  }
}
