// Stand-in for the IDE platform: a group of usages in a usage view (a file, a class, ...).
package com.intellij.usages;

import javax.swing.Icon;

public interface UsageGroup {
  String getPresentableGroupText();

  default Icon getIcon() { return null; }
}
