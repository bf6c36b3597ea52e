/*
 * Converts the backend's registered actions into ActionRegistrationModel entries and sends them to
 * a remote client through AsyncActionsModel. MyListener starts the work when that model extension
 * is created, launching sendActionRegistry on the host's coroutine scope. That method drops
 * blocked ids, converts the remaining actions, and attaches listeners that resend an action when
 * its template presentation changes. It then clears the converter cache and fires the batch on the
 * EDT. Whether an id is blocked is worked out through its group membership, memoized per call.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rd.actions.dumpAction
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toSet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

private val LOG = logger<BackendActionsRegistrationHost>()

// Sends action info from the backend to the client: details ids/presentations/etc.
@ApiStatus.Internal
class BackendActionsRegistrationHost(private val session: ClientAppSession, val scope: CoroutineScope) {
  // Shared by the initial batch and by the presentation listeners; its cache is cleared once the
  // batch has been built.
  private val converter = BackendActionConverter(session)

  private suspend fun sendActionRegistry(actionsModel: AsyncActionsModel) {
    // The flag is the same value that createModel passes as blockBlackListed.
    val options = BackendActionConverter.Options(true)
    val actionManager = ApplicationManager.getApplication().serviceAsync<ActionManager>() as ActionManagerImpl
    // Collected into a HashSet so the filter below does one lookup per action instead of
    // re-running the sequence.
    val ignoredActionIds = actionsToIgnore(actionManager, options).asFlow().toSet(HashSet())
    val actions = actionManager.unstubbedActions { it !in ignoredActionIds }

    // Each conversion is wrapped separately, so an exception is logged and drops only that action
    // from the batch.
    val models = actions.mapNotNull { action ->
      runCatching {
        converter.createModel(action, options).also { model ->
          if (model != null) {
            val listener = object : PropertyChangeListener {
              override fun propertyChange(evt: PropertyChangeEvent) {
                // Reconverts the action on the EDT and sends it alone, so a single presentation
                // change updates just that entry on the client.
                runInEdt {
                  converter.createModel(action, options)?.let {
                    actionsModel.registerActions.fire(arrayListOf(it))
                  }
                }
              }
            }

            // Adds the listener only while the session lifetime is alive and removes it when that
            // lifetime ends.
            session.lifetime.bracketIfAlive(
              { action.templatePresentation.addPropertyChangeListener(listener) },
              { action.templatePresentation.removePropertyChangeListener(listener) }
            )
          }
        }
      }.getOrLogException(LOG)
    }.toList()

    converter.clearCache()

    if (LOG.isTraceEnabled) {
      dumpActionRegistrationDiagnostics()
    }

    // The initial batch is fired on the EDT, the same thread the listener updates use.
    withContext(Dispatchers.EDT) {
      actionsModel.registerActions.fire(models)
    }
  }

  private fun dumpActionRegistrationDiagnostics() {
    val actionManager = ActionManager.getInstance() as ActionManagerImpl
    for (id in actionManager.actionIds) LOG.trace(dumpAction(id, actionManager.getAction(id) ?: continue))
  }

  class MyListener : RootExtListener<AsyncActionsModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: AsyncActionsModel) {
      // Local sessions yield null here, so nothing is sent for them.
      val host = getInstance(session) ?: return
      host.scope.launch {
        host.sendActionRegistry(model)
      }
    }
  }

  private fun actionsToIgnore(actionManager: ActionManagerImpl, options: BackendActionConverter.Options): Sequence<String> {
    val allIds = actionManager.actionIds
    val cache = ConcurrentHashMap<String, Boolean>()
    // Lazy, with one memo map shared across all ids, so a group's blocked state is computed only
    // once.
    return sequence {
      for (id in allIds) {
        if (isBlocked(cache, actionManager, id, options)) yield(id)
      }
    }
  }

  // An action inside groups is blocked only if it is blocked for every group containing it
  private fun isBlocked(
    cache: ConcurrentHashMap<String, Boolean>,
    actionManager: ActionManagerImpl,
    id: String,
    options: BackendActionConverter.Options,
  ): Boolean =
    cache.getOrPut(id) {
      // Recursive: a grouped id is blocked only if the converter blocks it for every parent group,
      // given that group's own blocked state. For example, with groups A (blocked) and B (not
      // blocked), the result is isBlocked(id, true) && isBlocked(id, false).
      val groups = actionManager.groupIds(id)
      if (groups.isEmpty()) converter.isBlocked(id, false, options)
      else groups.all {
        converter.isBlocked(id, isBlocked(cache, actionManager, it, options), options)
      }
    }

  companion object {
    fun getInstance(session: ClientAppSession): BackendActionsRegistrationHost? {
      // Returns null for local sessions. For a remote session, a missing service throws instead.
      return session.takeIf { !it.isLocal }?.let {
        (it as ClientSession).getService(BackendActionsRegistrationHost::class.java)
        ?: error("Can't find service for $it")
      }
    }
  }

  // Converts one action on demand with no presentation listener attached.
  fun createModel(action: AnAction, blockBlackListed: Boolean): ActionRegistrationModel? = converter.createModel(action,
                                                                                                           BackendActionConverter.Options(
                                                                                                             blockBlackListed))
}
