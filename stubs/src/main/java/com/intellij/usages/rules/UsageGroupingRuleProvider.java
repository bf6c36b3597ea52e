// Stand-in for the IDE platform: provides grouping rules for usage views.
package com.intellij.usages.rules;

import com.intellij.openapi.extensions.ExtensionPointName;

public interface UsageGroupingRuleProvider {
  ExtensionPointName<UsageGroupingRuleProvider> EP_NAME = new ExtensionPointName<>("com.intellij.usageGroupingRuleProvider", UsageGroupingRuleProvider.class);
}
