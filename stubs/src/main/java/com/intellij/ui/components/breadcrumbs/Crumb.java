// Stand-in for the IDE platform: one part of the breadcrumbs over an editor (a class, a method, a tag, ...).
package com.intellij.ui.components.breadcrumbs;

import javax.swing.Action;
import javax.swing.Icon;
import java.util.List;

public interface Crumb {
  default Icon getIcon() { return null; }

  String getText();

  default String getTooltip() { return null; }

  /** The actions of its context menu. */
  default List<? extends Action> getContextActions() { return List.of(); }
}
