// Stand-in for the IDE platform: one element of a breadcrumb trail.
package com.intellij.ui.components.breadcrumbs;

import com.intellij.openapi.actionSystem.AnAction;
import java.util.List;
import javax.swing.Icon;

public interface Crumb {
  default Icon getIcon() { return null; }

  default String getText() { return toString(); }

  default String getTooltip() { return null; }

  default List<? extends AnAction> getContextActions() { return List.of(); }
}
