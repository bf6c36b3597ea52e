/*
 * Creates an action's registration model through the session's BackendActionsRegistrationHost,
 * returning null when the session has no such host.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.actions.ActionModelProvider
import com.jetbrains.rd.ide.model.ActionModelWithId
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.util.lifetime.Lifetime

private val LOG: Logger = Logger.getInstance(BackendActionModelProvider::class.java)

class BackendActionModelProvider : ActionModelProvider {
  override fun createModel(session: ClientAppSession, lifetime: Lifetime, id: String, action: AnAction): ActionRegistrationModel? {
    val registrationHost = BackendActionsRegistrationHost.getInstance(session) ?: return null
    val model = registrationHost.createModel(action, true)
    if (model is ActionModelWithId) {
      // Only models that carry an id are checked. A mismatch with the requested id is logged as an
      // assertion failure, but the model is still returned.
      LOG.assertTrue(model.actionId == id, "'$id' (requested id) != '${model.actionId}' (actual id)")
    }
    return model
  }
}
