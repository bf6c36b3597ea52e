/*
 * Resolves an action's id for a client session by asking the ActionProvider extensions, skipping
 * DelegatingIdProvider ones, and returns the first non-null id or null.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.actions.DelegatingIdProvider

object BackendActionIdProvider {
  fun getId(action: AnAction, session: ClientAppSession): String? {
    return ActionProvider.EP_NAME.computeSafeIfAny { if (it is DelegatingIdProvider) null else it.getId(action, session) }
  }
}
