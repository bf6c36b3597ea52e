// Stand-in for the IDE platform: one usage found by a search, shown in a usage view.
package com.intellij.usages;

import com.intellij.pom.Navigatable;

public interface Usage extends Navigatable {
  UsagePresentation getPresentation();

  boolean isValid();
}
