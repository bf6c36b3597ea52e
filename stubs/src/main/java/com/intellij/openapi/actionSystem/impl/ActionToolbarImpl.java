// Stand-in for the IDE platform: a toolbar panel showing the actions of a group; it keeps its settings.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ActionUiKind;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ActionToolbarImpl extends JPanel implements ActionToolbar {
  private final String place;
  private final ActionGroup actionGroup;
  private final PresentationFactory presentationFactory = new PresentationFactory();
  private int orientation;
  private int layoutPolicy = NOWRAP_LAYOUT_POLICY;
  private ToolbarLayoutStrategy layoutStrategy;
  private Dimension minimumButtonSize = new Dimension();
  private JComponent targetComponent;
  private boolean reservePlaceAutoPopupIcon = true;
  private boolean layoutSecondaryActions;
  private boolean miniMode;
  private List<AnAction> visibleActions = List.of();

  public ActionToolbarImpl(String place, ActionGroup actionGroup, boolean horizontal) {
    this.place = place;
    this.actionGroup = actionGroup;
    this.orientation = horizontal ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL;
  }

  @Override public JComponent getComponent() { return this; }
  @Override public String getPlace() { return place; }
  @Override public ActionGroup getActionGroup() { return actionGroup; }

  @Override
  public DataContext getToolbarDataContext() {
    return DataManager.getInstance().getDataContext(targetComponent != null ? targetComponent : this);
  }

  @Override public void setLayoutPolicy(int layoutPolicy) { this.layoutPolicy = layoutPolicy; }
  public int getLayoutPolicy() { return layoutPolicy; }
  @Override public ToolbarLayoutStrategy getLayoutStrategy() { return layoutStrategy; }
  @Override public void setLayoutStrategy(ToolbarLayoutStrategy strategy) { layoutStrategy = strategy; }
  /**
   * Ignored in this stub, unlike the platform, where it makes the toolbar's buttons the same size.
   */
  @Override public void adjustTheSameSize(boolean value) { }
  @Override public void setMinimumButtonSize(Dimension size) { minimumButtonSize = size; }
  @Override public Dimension getMinimumButtonSize() { return minimumButtonSize; }
  @Override public void setOrientation(int orientation) { this.orientation = orientation; }
  @Override public int getOrientation() { return orientation; }
  @Override public int getMaxButtonHeight() { return minimumButtonSize.height; }

  /** Updates the group's children in the toolbar's data context and keeps the visible ones. */
  @Override
  public void updateActionsImmediately() {
    AnActionEvent groupEvent = AnActionEvent.createEvent(getToolbarDataContext(), presentationFactory.getPresentation(actionGroup), place,
                                                         ActionUiKind.TOOLBAR, null);
    List<AnAction> result = new ArrayList<>();
    for (AnAction child : actionGroup.getChildren(groupEvent)) {
      Presentation presentation = presentationFactory.getPresentation(child);
      ActionUtil.performDumbAwareUpdate(child, groupEvent.withPresentation(presentation));
      if (presentation.isVisible()) result.add(child);
    }
    visibleActions = List.copyOf(result);
  }

  /**
   * Runs the whole update synchronously on the calling thread and returns an already completed
   * future, unlike the platform, which updates the actions in the background and completes the
   * future later.
   */
  @Override
  public Future<?> updateActionsAsync() {
    updateActionsImmediately();
    return CompletableFuture.completedFuture(null);
  }

  @Override public boolean hasVisibleActions() { return !visibleActions.isEmpty(); }
  @Override public JComponent getTargetComponent() { return targetComponent; }
  @Override public void setTargetComponent(JComponent component) { targetComponent = component; }
  @Override public void setReservePlaceAutoPopupIcon(boolean reserve) { reservePlaceAutoPopupIcon = reserve; }
  @Override public boolean isReservePlaceAutoPopupIcon() { return reservePlaceAutoPopupIcon; }
  /**
   * The secondary-actions tooltip, shortcut and icon setters ignore their arguments in this stub,
   * unlike the platform, which applies them to the toolbar's button for secondary actions.
   */
  @Override public void setSecondaryActionsTooltip(String secondaryActionsTooltip) { }
  @Override public void setSecondaryActionsShortcut(String secondaryActionsShortcut) { }
  @Override public void setSecondaryActionsIcon(Icon icon) { }
  @Override public void setSecondaryActionsIcon(Icon icon, boolean hideDropdownIcon) { }
  @Override public void setLayoutSecondaryActions(boolean layoutSecondaryActions) { this.layoutSecondaryActions = layoutSecondaryActions; }
  @Override public List<AnAction> getActions() { return visibleActions; }
  @Override public void setMiniMode(boolean minimalMode) { miniMode = minimalMode; }
}
