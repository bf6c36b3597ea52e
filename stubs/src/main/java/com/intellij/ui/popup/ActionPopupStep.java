// Stand-in for the IDE platform: the list step of an action popup; choosing an item performs its action, or opens its group's items.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionUiKind;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.actionSystem.impl.PresentationFactory;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.MnemonicNavigationFilter;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.ui.popup.PopupFactoryImpl.ActionItem;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.swing.Icon;

public class ActionPopupStep implements ListPopupStep<ActionItem> {
  private final List<ActionItem> myItems;
  private final String myTitle;
  private final Supplier<? extends DataContext> myContext;
  private final String myActionPlace;
  private final PresentationFactory myPresentationFactory;
  private final ActionPopupOptions myOptions;
  private Runnable myFinalRunnable;

  public ActionPopupStep(List<ActionItem> items, String title, Supplier<? extends DataContext> context, String actionPlace,
                         PresentationFactory presentationFactory, ActionPopupOptions options) {
    myItems = items;
    myTitle = title;
    myContext = context;
    myActionPlace = actionPlace;
    myPresentationFactory = presentationFactory;
    myOptions = options;
  }

  /** The items for the group's visible children (and, if asked, the disabled ones), with their separators; inner non-popup groups are flattened. */
  public static List<ActionItem> createActionItems(ActionGroup actionGroup, DataContext dataContext, String actionPlace,
                                                   PresentationFactory presentationFactory, ActionPopupOptions options) {
    List<ActionItem> items = new ArrayList<>();
    addItems(items, actionGroup, dataContext, actionPlace, presentationFactory, options, new String[1]);
    return items;
  }

  private static void addItems(List<ActionItem> items, ActionGroup group, DataContext dataContext, String place,
                               PresentationFactory presentationFactory, ActionPopupOptions options, String[] pendingSeparator) {
    AnActionEvent groupEvent = AnActionEvent.createEvent(dataContext, presentationFactory.getPresentation(group), place, ActionUiKind.POPUP, null);
    for (AnAction child : group.getChildren(groupEvent)) {
      if (child instanceof Separator separator) {
        pendingSeparator[0] = separator.getText() == null ? "" : separator.getText();
        continue;
      }
      Presentation presentation = presentationFactory.getPresentation(child);
      // Each child is updated here directly and synchronously on the calling thread, rather than
      // through the platform's group-expansion update machinery.
      ActionUtil.performDumbAwareUpdate(child, AnActionEvent.createEvent(dataContext, presentation, place, ActionUiKind.POPUP, null));
      if (!presentation.isVisible() || (!presentation.isEnabled() && !options.showDisabledActions)) continue;
      if (child instanceof ActionGroup childGroup && !childGroup.isPopup()) {
        addItems(items, childGroup, dataContext, place, presentationFactory, options, pendingSeparator);
        continue;
      }
      items.add(new ActionItem(child, presentation, pendingSeparator[0], options.honorActionMnemonics));
      pendingSeparator[0] = null;
    }
  }

  @Override
  public List<ActionItem> getValues() { return myItems; }

  @Override
  public boolean isSelectable(ActionItem value) { return value.isEnabled(); }

  @Override
  public Icon getIconFor(ActionItem value) { return value.getIcon(); }

  @Override
  public String getTextFor(ActionItem value) { return value.getText(); }

  @Override
  public ListSeparator getSeparatorAbove(ActionItem value) {
    return value.getSeparatorText() == null ? null : new ListSeparator(value.getSeparatorText());
  }

  @Override
  public int getDefaultOptionIndex() {
    if (myOptions.preselectCondition != null) {
      for (int i = 0; i < myItems.size(); i++) {
        if (myOptions.preselectCondition.value(myItems.get(i).getAction())) return i;
      }
    }
    return myOptions.defaultIndex;
  }

  @Override
  public String getTitle() { return myTitle; }

  @Override
  public boolean hasSubstep(ActionItem value) { return value.getAction() instanceof ActionGroup group && group.isPopup(); }

  /** A group opens the step of its items; an action is performed once the popup has closed. */
  @Override
  public PopupStep<?> onChosen(ActionItem item, boolean finalChoice) {
    if (item.getAction() instanceof ActionGroup group && group.isPopup()) {
      DataContext context = myContext.get();
      return new ActionPopupStep(createActionItems(group, context, myActionPlace, myPresentationFactory, myOptions), item.getText(),
                                 myContext, myActionPlace, myPresentationFactory, myOptions);
    }
    myFinalRunnable = () -> performActionItem(item, null);
    return FINAL_CHOICE;
  }

  public void performActionItem(ActionItem item, InputEvent e) { ActionUtil.performAction(item.getAction(), createAnActionEvent(item, e)); }

  public AnActionEvent createAnActionEvent(ActionItem item, InputEvent e) {
    Presentation presentation = myPresentationFactory.getPresentation(item.getAction()).clone();
    return AnActionEvent.createEvent(myContext.get(), presentation, myActionPlace, ActionUiKind.POPUP, e);
  }

  @Override
  public void canceled() { }

  @Override
  public boolean isMnemonicsNavigationEnabled() { return myOptions.honorActionMnemonics; }

  @Override
  public MnemonicNavigationFilter<ActionItem> getMnemonicNavigationFilter() {
    return item -> item.getMnemonicChar() == 0 ? "" : String.valueOf((char)item.getMnemonicChar());
  }

  @Override
  public boolean isSpeedSearchEnabled() { return true; }

  @Override
  public boolean isAutoSelectionEnabled() { return myOptions.autoSelection; }

  @Override
  public Runnable getFinalRunnable() { return myFinalRunnable; }
}
