// Stand-in for the IDE platform: a toolbar of actions.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy;
import java.awt.Dimension;
import java.util.List;
import java.util.concurrent.Future;
import javax.swing.Icon;
import javax.swing.JComponent;

public interface ActionToolbar {
  int NOWRAP_LAYOUT_POLICY = 0;
  int WRAP_LAYOUT_POLICY = 1;
  int AUTO_LAYOUT_POLICY = 2;

  JComponent getComponent();

  String getPlace();

  DataContext getToolbarDataContext();

  void setLayoutPolicy(int layoutPolicy);

  ToolbarLayoutStrategy getLayoutStrategy();

  void setLayoutStrategy(ToolbarLayoutStrategy strategy);

  void adjustTheSameSize(boolean value);

  void setMinimumButtonSize(Dimension size);

  Dimension getMinimumButtonSize();

  void setOrientation(int orientation);

  int getOrientation();

  int getMaxButtonHeight();

  void updateActionsImmediately();

  Future<?> updateActionsAsync();

  boolean hasVisibleActions();

  JComponent getTargetComponent();

  void setTargetComponent(JComponent component);

  void setReservePlaceAutoPopupIcon(boolean reserve);

  boolean isReservePlaceAutoPopupIcon();

  void setSecondaryActionsTooltip(String secondaryActionsTooltip);

  void setSecondaryActionsShortcut(String secondaryActionsShortcut);

  void setSecondaryActionsIcon(Icon icon);

  void setSecondaryActionsIcon(Icon icon, boolean hideDropdownIcon);

  void setLayoutSecondaryActions(boolean layoutSecondaryActions);

  ActionGroup getActionGroup();

  List<AnAction> getActions();

  void setMiniMode(boolean minimalMode);
}
