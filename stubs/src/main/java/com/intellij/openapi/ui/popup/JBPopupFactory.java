// Stand-in for the IDE platform: makes popups, balloons and choosers (an application service the plugin replaces).
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.popup.PopupFactoryImpl;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.util.List;
import java.util.function.Function;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.event.HyperlinkListener;

public abstract class JBPopupFactory {
  /** How the items of an action popup can be picked by key. */
  public enum ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

  /**
   * When no JBPopupFactory service is registered, this stub falls back to the PopupFactoryImpl
   * service, unlike the platform, which just returns the JBPopupFactory service.
   */
  public static JBPopupFactory getInstance() {
    JBPopupFactory overridden = ApplicationManager.getApplication().getService(JBPopupFactory.class);
    return overridden != null ? overridden : ApplicationManager.getApplication().getService(PopupFactoryImpl.class);
  }

  public abstract ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext, boolean showNumbers,
                                                   boolean showDisabledActions, boolean honorActionMnemonics, Runnable disposeCallback,
                                                   int maxRowCount, Condition<? super AnAction> preselectCondition);

  public abstract ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext, ActionSelectionAid aid,
                                                   boolean showDisabledActions, Runnable disposeCallback, int maxRowCount,
                                                   Condition<? super AnAction> preselectCondition, String actionPlace);

  public abstract ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext,
                                                   ActionSelectionAid selectionAidMethod, boolean showDisabledActions);

  public abstract ListPopupStep<PopupFactoryImpl.ActionItem> createActionsStep(ActionGroup actionGroup, DataContext dataContext,
                                                                              String actionPlace, boolean showNumbers,
                                                                              boolean showDisabledActions, String title, Component component,
                                                                              boolean honorActionMnemonics, int defaultOptionIndex,
                                                                              boolean autoSelectionEnabled);

  public abstract ListPopup createConfirmation(String title, String yesText, String noText, Runnable onYes, Runnable onNo,
                                               int defaultOptionIndex);

  public abstract ListPopup createListPopup(ListPopupStep step);

  public abstract ListPopup createListPopup(ListPopupStep step, int maxRowCount);

  public abstract ListPopup createListPopup(Project project, ListPopupStep step,
                                            Function<? super ListCellRenderer, ? extends ListCellRenderer> cellRendererProducer);

  public abstract TreePopup createTree(JBPopup parent, TreePopupStep<?> step, Object parentValue);

  public abstract TreePopup createTree(TreePopupStep<?> step);

  public abstract ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent);

  public abstract PopupChooserBuilder<?> createPopupChooserBuilder(JTable table);

  /** @deprecated use {@link #createPopupChooserBuilder(List)} */
  @Deprecated
  public abstract <T> PopupChooserBuilder<T> createListPopupBuilder(JList<T> list);

  public abstract <T> IPopupChooserBuilder<T> createPopupChooserBuilder(List<? extends T> list);

  public abstract BalloonBuilder createBalloonBuilder(JComponent content);

  public abstract BalloonBuilder createDialogBalloonBuilder(JComponent content, String title);

  public abstract BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, Icon icon, Color textColor, Color fillColor,
                                                             HyperlinkListener listener);

  public abstract RelativePoint guessBestPopupLocation(DataContext dataContext);

  public abstract RelativePoint guessBestPopupLocation(Editor editor);

  public abstract boolean isBestPopupLocationVisible(Editor editor);

  public abstract Point getCenterOf(JComponent container, JComponent content);

  public abstract boolean isPopupActive();

  public abstract Balloon getParentBalloonFor(Component c);

  public abstract JBPopup getChildFocusedPopup(Component parent);

  public abstract boolean isChildPopupFocused(Component parent);

  public abstract List<JBPopup> getChildPopups(Component component);
}
