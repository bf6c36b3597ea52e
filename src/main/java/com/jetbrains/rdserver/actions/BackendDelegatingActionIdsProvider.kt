/*
 * Extension point that lets plugins say which backend actions may be delegated to a client
 * session, and which are blocked, along with their access requirements and call strategy. Every
 * per-provider method has a permissive default: empty id lists, null requirements and strategy,
 * and never blacklisted. The companion combines all registered providers, so one provider saying
 * yes is enough to whitelist or blacklist an action.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.ide.model.ActionCallStrategyKind

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
interface BackendDelegatingActionIdsProvider {
  fun getActionIds(session: ClientAppSession): Collection<String> = emptyList()

  /**
   * Ids of actions present on both the backend and the client; they are treated as white-listed as well.
   */
  fun getDuplicatedActionIds(session: ClientAppSession): Collection<String> = emptySet()

  fun getAccessRequirements(actionId: String, session: ClientAppSession): AccessRequirements? = null

  fun getCallStrategy(actionId: String, session: ClientAppSession): ActionCallStrategyKind? = null

  fun isBlackListed(actionId: String, session: ClientAppSession): Boolean = false

  fun isBlackListed(actionId: String, shortcut: Shortcut, session: ClientAppSession): Boolean = false

  /**
   * An id counts as whitelisted when it appears in either list, so duplicated ids need not be
   * repeated in getActionIds.
   */
  fun isWhiteListed(actionId: String, session: ClientAppSession): Boolean =
    actionId in getActionIds(session) ||
      actionId in getDuplicatedActionIds(session)

  companion object {
    val EP_NAME: ExtensionPointName<BackendDelegatingActionIdsProvider> = ExtensionPointName("com.intellij.rdserver.backend.delegating.actions")

    // True as soon as any registered provider whitelists the id; with no providers it is false.
    fun isWhiteListed(actionId: String, session: ClientAppSession): Boolean =
      EP_NAME.extensionList.any { it.isWhiteListed(actionId, session) }

    // True when findFirstSafe finds a provider that blacklists the id, so the first match is
    // enough.
    fun isBlackListed(actionId: String, session: ClientAppSession): Boolean =
      EP_NAME.findFirstSafe { it.isBlackListed(actionId, session) } != null

    fun isBlackListed(actionId: String, shortcut: Shortcut, session: ClientAppSession): Boolean =
      EP_NAME.extensionList.any { it.isBlackListed(actionId, shortcut, session) }

    // Providers are asked in extension-list order, and the first non-null strategy wins even if
    // later providers would give another; null means no provider set one.
    fun getActionCallStrategy(actionId: String, session: ClientAppSession): ActionCallStrategyKind? {
      for (p in EP_NAME.extensionList) {
        val strategy = p.getCallStrategy(actionId, session)
        if (strategy != null) return strategy
      }
      return null
    }
  }
}
