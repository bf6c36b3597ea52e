// Stand-in for the IDE platform: a context menu made from an action group.
package com.intellij.openapi.actionSystem;

import java.util.function.Supplier;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public interface ActionPopupMenu {
  JPopupMenu getComponent();

  String getPlace();

  ActionGroup getActionGroup();

  void setTargetComponent(JComponent component);

  void setDataContext(Supplier<? extends DataContext> dataProvider);
}
