// Stand-in for the IDE platform: what usages were searched for.
package com.intellij.usages;

import com.intellij.navigation.NavigationItem;

public interface UsageTarget extends NavigationItem {
  boolean isValid();
}
