// Stand-in for the IDE platform: a grouping rule that can be listed and toggled by the user.
package com.intellij.usages.rules;

import javax.swing.Icon;

public interface UsageGroupingRuleEx extends UsageGroupingRule {
  String getId();

  String getTitle();

  Icon getIcon();

  /** Rules with lower ranks group first. */
  default int getRank() { return Integer.MAX_VALUE; }

  default boolean isGroupingToggleable() { return true; }

  default String getGroupingActionId() { return null; }

  default boolean isGroupingActionInverted() { return false; }
}
