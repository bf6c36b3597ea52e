// Stand-in for the IDE platform: the popup factory: action popups, list and tree popups, component popups, choosers and balloons.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.PresentationFactory;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.*;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.ui.BalloonImpl;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBList;
import com.intellij.ui.popup.list.ListPopupImpl;
import com.intellij.ui.popup.tree.TreePopupImpl;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkListener;

@Service
public class PopupFactoryImpl extends JBPopupFactory {
  /** Where in an editor a popup should point, instead of the caret. */
  public static final Key<VisualPosition> ANCHOR_POPUP_POSITION = Key.create("popup.anchor.position");

  /** An action shown as an item of an action popup, with the presentation it had when the popup was made. */
  public static class ActionItem {
    private final AnAction myAction;
    private final String myText;
    private final int myMnemonicChar;
    private final Icon myIcon;
    private final String myDescription;
    private final boolean myEnabled;
    private final String mySeparatorText;

    ActionItem(AnAction action, Presentation presentation, String separatorText, boolean honorMnemonics) {
      myAction = action;
      String withMnemonic = presentation.getTextWithMnemonic();
      int mnemonicIndex = withMnemonic == null ? -1 : withMnemonic.indexOf('_');
      myMnemonicChar = honorMnemonics && mnemonicIndex >= 0 && mnemonicIndex + 1 < withMnemonic.length()
                       ? Character.toUpperCase(withMnemonic.charAt(mnemonicIndex + 1)) : 0;
      myText = presentation.getText();
      myIcon = presentation.getIcon();
      myDescription = presentation.getDescription();
      myEnabled = presentation.isEnabled();
      mySeparatorText = separatorText;
    }

    public AnAction getAction() { return myAction; }

    public String getText() { return myText; }

    public int getMnemonicChar() { return myMnemonicChar; }

    public Icon getIcon() { return myIcon; }

    public String getDescription() { return myDescription; }

    public boolean isEnabled() { return myEnabled; }

    /** The text of the separator above the item ("" for a plain line), or null when there is none. */
    public String getSeparatorText() { return mySeparatorText; }

    @Override
    public String toString() { return myText; }
  }

  /** A list popup over the items of an action group. */
  public static class ActionGroupPopup extends ListPopupImpl {
    private final Runnable myDisposeCallback;
    private final DataContext myDataContext;
    private final int myMaxRowCount;

    public ActionGroupPopup(WizardPopup parent, ListPopupStep<?> step, Runnable disposeCallback, DataContext dataContext, int maxRowCount) {
      super(CommonDataKeys.PROJECT.getData(dataContext), parent, step, null);
      myDisposeCallback = disposeCallback;
      myDataContext = dataContext;
      myMaxRowCount = maxRowCount;
      if (maxRowCount > 0) getList().setVisibleRowCount(maxRowCount);
    }

    public DataContext getDataContext() { return myDataContext; }

    public int getMaxRowCount() { return myMaxRowCount; }

    @Override
    public void dispose() {
      boolean wasDisposed = isDisposed();
      super.dispose();
      if (!wasDisposed && myDisposeCallback != null) myDisposeCallback.run();
    }
  }

  /** Whether any of the items has a mnemonic. */
  public static boolean anyMnemonicsIn(Iterable<? extends ActionItem> items) {
    for (ActionItem item : items) {
      if (item.getMnemonicChar() != 0) return true;
    }
    return false;
  }

  @Override
  public ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext, boolean showNumbers,
                                          boolean showDisabledActions, boolean honorActionMnemonics, Runnable disposeCallback,
                                          int maxRowCount, Condition<? super AnAction> preselectCondition) {
    return createActionGroupPopup(title, actionGroup, dataContext, showNumbers, false, showDisabledActions, honorActionMnemonics,
                                  disposeCallback, maxRowCount, preselectCondition, null);
  }

  @Override
  public ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext, ActionSelectionAid aid,
                                          boolean showDisabledActions, Runnable disposeCallback, int maxRowCount,
                                          Condition<? super AnAction> preselectCondition, String actionPlace) {
    return createActionGroupPopup(title, actionGroup, dataContext, aid == ActionSelectionAid.NUMBERING || aid == ActionSelectionAid.ALPHA_NUMBERING,
                                  aid == ActionSelectionAid.ALPHA_NUMBERING, showDisabledActions, aid == ActionSelectionAid.MNEMONICS,
                                  disposeCallback, maxRowCount, preselectCondition, actionPlace);
  }

  @Override
  public ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext, ActionSelectionAid selectionAidMethod,
                                          boolean showDisabledActions) {
    return createActionGroupPopup(title, actionGroup, dataContext, selectionAidMethod, showDisabledActions, null, -1, null, null);
  }

  private static ListPopup createActionGroupPopup(String title, ActionGroup group, DataContext dataContext, boolean showNumbers,
                                                  boolean useAlphaAsNumbers, boolean showDisabledActions, boolean honorMnemonics,
                                                  Runnable disposeCallback, int maxRowCount, Condition<? super AnAction> preselectCondition,
                                                  String actionPlace) {
    String place = ActionPlaces.getPopupPlace(actionPlace);
    PresentationFactory presentationFactory = new PresentationFactory();
    ActionPopupOptions options = ActionPopupOptions.create(showNumbers, useAlphaAsNumbers, showDisabledActions, honorMnemonics, -1, false,
                                                           preselectCondition);
    List<ActionItem> items = ActionPopupStep.createActionItems(group, dataContext, place, presentationFactory, options);
    ActionPopupStep step = new ActionPopupStep(items, title, () -> dataContext, place, presentationFactory, options);
    return new ActionGroupPopup(null, step, disposeCallback, dataContext, maxRowCount);
  }

  @Override
  public ListPopupStep<ActionItem> createActionsStep(ActionGroup actionGroup, DataContext dataContext, String actionPlace, boolean showNumbers,
                                                     boolean showDisabledActions, String title, Component component,
                                                     boolean honorActionMnemonics, int defaultOptionIndex, boolean autoSelectionEnabled) {
    String place = ActionPlaces.getPopupPlace(actionPlace);
    PresentationFactory presentationFactory = new PresentationFactory();
    ActionPopupOptions options = ActionPopupOptions.create(showNumbers, false, showDisabledActions, honorActionMnemonics, defaultOptionIndex,
                                                           autoSelectionEnabled, null);
    List<ActionItem> items = ActionPopupStep.createActionItems(actionGroup, dataContext, place, presentationFactory, options);
    return new ActionPopupStep(items, title, () -> dataContext, place, presentationFactory, options);
  }

  @Override
  public ListPopup createConfirmation(String title, String yesText, String noText, Runnable onYes, Runnable onNo, int defaultOptionIndex) {
    return createListPopup(new ConfirmationStep(title, yesText, noText, onYes, onNo, defaultOptionIndex));
  }

  /** The two-item step of a confirmation: the chosen item's runnable runs once the popup has closed. */
  private static final class ConfirmationStep implements ListPopupStep<String> {
    private final String title;
    private final String yesText;
    private final String noText;
    private final Runnable onYes;
    private final Runnable onNo;
    private final int defaultOptionIndex;
    private Runnable finalRunnable;

    ConfirmationStep(String title, String yesText, String noText, Runnable onYes, Runnable onNo, int defaultOptionIndex) {
      this.title = title;
      this.yesText = yesText;
      this.noText = noText;
      this.onYes = onYes;
      this.onNo = onNo;
      this.defaultOptionIndex = defaultOptionIndex;
    }

    @Override public List<String> getValues() { return List.of(yesText, noText); }
    @Override public boolean isSelectable(String value) { return true; }
    @Override public Icon getIconFor(String value) { return null; }
    @Override public String getTextFor(String value) { return value; }
    @Override public ListSeparator getSeparatorAbove(String value) { return null; }
    @Override public int getDefaultOptionIndex() { return defaultOptionIndex; }
    @Override public String getTitle() { return title; }
    @Override public boolean hasSubstep(String value) { return false; }
    @Override public void canceled() { }
    @Override public boolean isMnemonicsNavigationEnabled() { return false; }
    @Override public MnemonicNavigationFilter<String> getMnemonicNavigationFilter() { return null; }
    @Override public boolean isSpeedSearchEnabled() { return false; }
    @Override public boolean isAutoSelectionEnabled() { return false; }
    @Override public Runnable getFinalRunnable() { return finalRunnable; }

    @Override
    public PopupStep<?> onChosen(String value, boolean finalChoice) {
      finalRunnable = value.equals(yesText) ? onYes : onNo;
      return FINAL_CHOICE;
    }
  }

  @Override
  public ListPopup createListPopup(ListPopupStep step) { return new ListPopupImpl(null, step); }

  @Override
  public ListPopup createListPopup(ListPopupStep step, int maxRowCount) {
    ListPopupImpl popup = new ListPopupImpl(null, step);
    if (maxRowCount > 0) popup.getList().setVisibleRowCount(maxRowCount);
    return popup;
  }

  @Override
  @SuppressWarnings("unchecked")
  public ListPopup createListPopup(Project project, ListPopupStep step,
                                   Function<? super ListCellRenderer, ? extends ListCellRenderer> cellRendererProducer) {
    ListPopupImpl popup = new ListPopupImpl(project, step);
    popup.getList().setCellRenderer(cellRendererProducer.apply(popup.getList().getCellRenderer()));
    return popup;
  }

  @Override
  public TreePopup createTree(JBPopup parent, TreePopupStep<?> step, Object parentValue) {
    WizardPopup wizardParent = parent instanceof WizardPopup wizard ? wizard : null;
    return new TreePopupImpl(wizardParent == null ? null : wizardParent.getProject(), wizardParent, step, parentValue);
  }

  @Override
  public TreePopup createTree(TreePopupStep<?> step) { return createTree(null, step, null); }

  @Override
  public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent) {
    return new ComponentPopupBuilderImpl(content, preferableFocusComponent);
  }

  @Override
  public PopupChooserBuilder<?> createPopupChooserBuilder(JTable table) { return new PopupChooserBuilder<>(table); }

  @Override
  @Deprecated
  public <T> PopupChooserBuilder<T> createListPopupBuilder(JList<T> list) { return new PopupChooserBuilder<>(list); }

  @Override
  public <T> IPopupChooserBuilder<T> createPopupChooserBuilder(List<? extends T> list) {
    return new PopupChooserBuilder<T>(new JBList<T>(new CollectionListModel<T>(list)));
  }

  @Override
  public BalloonBuilder createBalloonBuilder(JComponent content) { return new BalloonImpl.Builder(content); }

  @Override
  public BalloonBuilder createDialogBalloonBuilder(JComponent content, String title) {
    return fillDialogBalloonBuilder(createBalloonBuilder(content), title);
  }

  /** Sets a balloon up as a small dialog: a title, a close button, no fading, closed only by the user. */
  public BalloonBuilder fillDialogBalloonBuilder(BalloonBuilder builder, String title) {
    return builder.setDialogMode(true).setTitle(title).setCloseButtonEnabled(true).setFadeoutTime(0).setHideOnClickOutside(false)
      .setHideOnKeyOutside(false).setHideOnAction(false).setRequestFocus(true);
  }

  @Override
  public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, Icon icon, Color textColor, Color fillColor, HyperlinkListener listener) {
    // The icon argument is never used, so the balloon shows the HTML text alone. The platform puts
    // the icon beside the text in the balloon's content.
    JEditorPane pane = new JEditorPane("text/html", htmlContent);
    pane.setEditable(false);
    if (textColor != null) pane.setForeground(textColor);
    if (fillColor != null) pane.setBackground(fillColor);
    if (listener != null) pane.addHyperlinkListener(listener);
    BalloonBuilder builder = createBalloonBuilder(pane);
    if (fillColor != null) builder.setFillColor(fillColor);
    return builder;
  }

  /** The editor's caret (or anchor) if the data has an editor, else the context component's centre, else the focused component's. */
  @Override
  public RelativePoint guessBestPopupLocation(DataContext dataContext) {
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor != null) return guessBestPopupLocation(editor);
    Component component = PlatformCoreDataKeys.CONTEXT_COMPONENT.getData(dataContext);
    if (component == null) component = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (component == null) return new RelativePoint((Component)null, new Point());
    return new RelativePoint(component, new Point(component.getWidth() / 2, component.getHeight() / 2));
  }

  /** Just below the editor's anchor position, or its caret. */
  @Override
  public RelativePoint guessBestPopupLocation(Editor editor) {
    VisualPosition anchor = editor.getUserData(ANCHOR_POPUP_POSITION);
    LogicalPosition position = anchor != null ? editor.visualToLogicalPosition(anchor)
                                              : editor.offsetToLogicalPosition(editor.getCaretModel().getOffset());
    JComponent content = editor.getContentComponent();
    FontMetrics metrics = content.getFontMetrics(content.getFont() != null ? content.getFont() : new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
    return new RelativePoint(content, new Point(position.column * metrics.charWidth('m'), (position.line + 1) * editor.getLineHeight()));
  }

  @Override
  public boolean isBestPopupLocationVisible(Editor editor) {
    Rectangle visible = editor.getScrollingModel().getVisibleArea();
    return visible.contains(guessBestPopupLocation(editor).getPoint());
  }

  @Override
  public Point getCenterOf(JComponent container, JComponent content) {
    Point center = new Point((container.getWidth() - content.getPreferredSize().width) / 2,
                             (container.getHeight() - content.getPreferredSize().height) / 2);
    if (container.isShowing()) SwingUtilities.convertPointToScreen(center, container);
    return center;
  }

  @Override
  public boolean isPopupActive() { return StackingPopupDispatcher.getInstance().isPopupFocused(); }

  @Override
  public Balloon getParentBalloonFor(Component c) {
    for (Component p = c; p != null; p = p.getParent()) {
      if (p instanceof JComponent jc && jc.getClientProperty(Balloon.class) instanceof Balloon balloon) return balloon;
    }
    return null;
  }

  @Override
  public JBPopup getChildFocusedPopup(Component parent) {
    for (JBPopup popup : getChildPopups(parent)) {
      if (popup.isFocused()) return popup;
    }
    return null;
  }

  @Override
  public boolean isChildPopupFocused(Component parent) { return getChildFocusedPopup(parent) != null; }

  /** The shown popups whose owner is the component or inside it. */
  @Override
  public List<JBPopup> getChildPopups(Component component) {
    List<JBPopup> result = new ArrayList<>();
    for (JBPopup popup : StackingPopupDispatcher.getInstance().getPopups()) {
      Component owner = popup instanceof AbstractPopup abstractPopup ? abstractPopup.getOwner() : null;
      if (owner != null && (owner == component || SwingUtilities.isDescendingFrom(owner, component))) result.add(popup);
    }
    return result;
  }
}
