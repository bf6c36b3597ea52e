// Stand-in for the IDE platform: a view where something can be selected ("select in").
package com.intellij.ide;

public interface SelectInTarget {
  boolean canSelect(SelectInContext context);

  void selectIn(SelectInContext context, boolean requestFocus);

  default String getToolWindowId() { return null; }

  default float getWeight() { return 0; }
}
