// Stand-in for the IDE platform: a grouping rule provider that can list all of its rules.
package com.intellij.usages.rules;

import com.intellij.openapi.project.Project;
import com.intellij.usages.UsageView;

public interface UsageGroupingRuleProviderEx extends UsageGroupingRuleProvider {
  UsageGroupingRule[] getAllRules(Project project, UsageView usageView);
}
