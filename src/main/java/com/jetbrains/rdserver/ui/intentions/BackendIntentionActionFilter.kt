/*
 * Lets registered extensions veto intention actions for a client project session, with a separate
 * check for each source: intentions, error fixes, inspections, gutter actions and notification
 * actions. Each companion check runs the matching method on every registered filter through
 * accept, and the action passes only if all filters agree.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName

interface BackendIntentionActionFilter {
  /**
   * Every method defaults to true, so an implementation overrides only the sources it wants to
   * restrict.
   */
  fun acceptIntention(it: IntentionAction, session: ClientProjectSession): Boolean = true

  fun acceptErrorFix(it: IntentionAction, session: ClientProjectSession): Boolean = true

  fun acceptInspection(it: IntentionAction, session: ClientProjectSession): Boolean = true

  fun acceptGutterAction(it: IntentionAction, session: ClientProjectSession): Boolean = true

  fun acceptNotificationAction(it: IntentionAction, session: ClientProjectSession): Boolean = true

  companion object {
    /**
     * The companion checks consult the filters registered under this extension point.
     */
    var EP: ExtensionPointName<BackendIntentionActionFilter> = ExtensionPointName<BackendIntentionActionFilter>("com.intellij.rdserver.backendIntentionActionFilter")

    /**
     * The lambda captures the session, because accept hands it only the filter and the action.
     */
    fun acceptIntention(it: IntentionAction, session: ClientProjectSession): Boolean =
      accept(it) { filter, action ->
        filter.acceptIntention(action, session)
      }

    fun acceptErrorFix(it: IntentionAction, session: ClientProjectSession): Boolean =
      accept(it) { filter, action ->
        filter.acceptErrorFix(action, session)
      }

    fun acceptInspection(it: IntentionAction, session: ClientProjectSession): Boolean =
      accept(it) { filter, action ->
        filter.acceptInspection(action, session)
      }

    fun acceptGutterAction(it: IntentionAction, session: ClientProjectSession): Boolean =
      accept(it) { filter, action ->
        filter.acceptGutterAction(action, session)
      }

    fun acceptNotificationAction(it: IntentionAction, session: ClientProjectSession): Boolean =
      accept(it) { filter, action ->
        filter.acceptNotificationAction(action, session)
      }

    private inline fun accept(
      it: IntentionAction,
      accept: (BackendIntentionActionFilter, IntentionAction) -> Boolean
    ): Boolean {
      // Filters are asked in the order the extension point returns them, and the first rejection
      // returns false without asking the rest; with no filters registered, any action is accepted.
      EP.extensions.forEach { filter ->
        if(!accept(filter, it)) return false
      }

      return true
    }

  }


}
