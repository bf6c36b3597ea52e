/*
 * Gathers usage grouping rules from the registered providers once per client project session and
 * sends them to the client as one list. supportedRules keeps the backend rules in the same order,
 * and plain rules are adapted by GenericGroupingRuleWrapper.
 */
package com.jetbrains.rdserver.findUsages

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.usages.rules.UsageGroupingRule
import com.intellij.usages.rules.UsageGroupingRuleEx
import com.intellij.usages.rules.UsageGroupingRuleProvider
import com.intellij.usages.rules.UsageGroupingRuleProviderEx
import com.jetbrains.rd.ide.model.RdUsageGroupingRule
import com.jetbrains.rd.ide.model.RdUsageGroupingRuleList
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rdserver.core.protocolModel
import javax.swing.Icon

class BackendUsageGroupingRulesSupport(session: ClientProjectSession) {
  companion object {
    private val LOG = Logger.getInstance(BackendUsageGroupingRulesSupport::class.java)

    /**
     * A missing service raises an error instead of returning null.
     */
    fun getInstance(session: ClientProjectSession): BackendUsageGroupingRulesSupport {
      return (session as ClientSession).getService(BackendUsageGroupingRulesSupport::class.java)
             ?: error("Can't find service for $session")
    }
  }

  /**
   * Grouping is delegated to the wrapped rule, with the class name as id, the simple class name as
   * title, and no icon, so two wrapped rules of one class share an id.
   */
  class GenericGroupingRuleWrapper(private val builtinRule: UsageGroupingRule) : UsageGroupingRule by builtinRule, UsageGroupingRuleEx {
    override fun getId(): String {
      return builtinRule.javaClass.name
    }

    override fun getIcon(): Icon? {
      return null
    }

    override fun getTitle(): String {
      return builtinRule.javaClass.simpleName ?: ""
    }
  }

  /**
   * supportedRules[n] is the backend rule for the n-th rule published to the client.
   */
  val supportedRules: List<UsageGroupingRuleEx>
  init {
    val rules = mutableListOf<RdUsageGroupingRule>()
    val originalRulesList = mutableListOf<UsageGroupingRuleEx>()
    for (provider in UsageGroupingRuleProvider.EP_NAME.extensions) {
      // Providers without the Ex interface contribute no rules and are only logged.
      if (provider is UsageGroupingRuleProviderEx) {
        provider.getAllRules(session.project, null).map { it as? UsageGroupingRuleEx ?: GenericGroupingRuleWrapper(it)}.forEach {
          // Every published rule starts with enabled set to true.
          rules.add(RdUsageGroupingRule(it.id,
                                        it.title,
                                        it.icon?.toModel(),
                                        it.rank,
                                        true,
                                        true,
                                        it.isGroupingToggleable,
                                        true,
                                        it.groupingActionId,
                                        it.isGroupingActionInverted)
                      .apply { enabled.set(true) }
          )
          originalRulesList.add(it)
        }
      }
      else {
        LOG.warn("Provider $provider does not implement UsageGroupingRuleProviderEx, grouping rules will not be available on remote clients")
      }
    }

    // The list is set once at construction, and later provider changes are not republished.
    session.protocolModel.findUsagesHost.groupingRules.set(RdUsageGroupingRuleList(rules))
    supportedRules = originalRulesList
  }
}
