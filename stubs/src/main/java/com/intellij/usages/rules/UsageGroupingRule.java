// Stand-in for the IDE platform: puts usages into groups.
package com.intellij.usages.rules;

import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageTarget;

import java.util.List;

public interface UsageGroupingRule {
  /** The groups of the usage, outermost first. */
  List<UsageGroup> getParentGroupsFor(Usage usage, UsageTarget[] targets);
}
