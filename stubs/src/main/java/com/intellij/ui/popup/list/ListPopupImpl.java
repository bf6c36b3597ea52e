// Stand-in for the IDE platform: a popup showing the values of a list step in a list, filtered by speed search.
package com.intellij.ui.popup.list;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.TreePopupStep;
import com.intellij.ui.components.JBList;
import com.intellij.ui.popup.WizardPopup;
import com.intellij.ui.popup.tree.TreePopupImpl;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionListener;

public class ListPopupImpl extends WizardPopup implements ListPopup {
  private DefaultListModel<Object> myModel;
  private JBList<Object> myList;
  private WizardPopup myChild;
  private boolean myAutoHandleBeforeShow;

  public ListPopupImpl(Project project, ListPopupStep aStep) { this(project, null, aStep, null); }

  public ListPopupImpl(Project project, WizardPopup parent, ListPopupStep aStep, Object parentValue) {
    super(project, parent, aStep);
    registerAction("handleSelection", KeyEvent.VK_ENTER, () -> handleSelect(true));
    registerAction("cancel", KeyEvent.VK_ESCAPE, this::cancel);
    registerAction("selectPrevious", KeyEvent.VK_UP, () -> moveSelection(-1));
    registerAction("selectNext", KeyEvent.VK_DOWN, () -> moveSelection(1));
    getSpeedSearch().addChangeListener(e -> refill());
  }

  private void registerAction(String name, int keyCode, Runnable action) {
    getOwnInputMap().put(KeyStroke.getKeyStroke(keyCode, 0), name);
    getOwnActionMap().put(name, new AbstractAction(name) {
      @Override
      public void actionPerformed(ActionEvent e) { action.run(); }
    });
  }

  @Override
  protected JComponent createContent() {
    myModel = new DefaultListModel<>();
    myList = new JBList<>(myModel);
    refill();
    return myList;
  }

  /** Shows the step's values that the speed search lets through, and selects the step's default. */
  private void refill() {
    ListPopupStep<Object> step = getListStep();
    myModel.clear();
    for (Object value : step.getValues()) {
      if (!step.isSpeedSearchEnabled() || getSpeedSearch().shouldBeShowing(step.getTextFor(value))) myModel.addElement(value);
    }
    int index = step.getDefaultOptionIndex();
    myList.setSelectedIndex(index >= 0 && index < myModel.size() ? index : (myModel.isEmpty() ? -1 : 0));
  }

  private void moveSelection(int delta) {
    int size = myModel.size();
    if (size == 0) return;
    myList.setSelectedIndex((Math.max(myList.getSelectedIndex(), 0) + delta + size) % size);
  }

  public JBList<Object> getList() { return myList; }

  @Override
  @SuppressWarnings("unchecked")
  public ListPopupStep<Object> getListStep() { return (ListPopupStep<Object>)myStep; }

  @Override
  public void handleSelect(boolean handleFinalChoices) { handleSelect(handleFinalChoices, null); }

  /** Chooses the selected value: a final choice closes the popup with OK, else a child popup with the next step opens. */
  @Override
  public void handleSelect(boolean handleFinalChoices, InputEvent e) {
    Object value = myList.getSelectedValue();
    ListPopupStep<Object> step = getListStep();
    if (value == null || !step.isSelectable(value)) return;
    if (!handleFinalChoices && !step.hasSubstep(value)) return;
    PopupStep<?> next = step.onChosen(value, handleFinalChoices);
    if (next == PopupStep.FINAL_CHOICE) {
      setFinalRunnable(step.getFinalRunnable());
      closeOk(e);
      return;
    }
    if (myChild != null) myChild.cancel();
    // A next step that is neither a tree nor a list step, such as an AsyncPopupStep, fails this
    // cast in this stub, while the platform opens a popup that waits for the step's promise.
    myChild = next instanceof TreePopupStep<?> treeStep
              ? new TreePopupImpl(getProject(), this, treeStep, value)
              : new ListPopupImpl(getProject(), this, (ListPopupStep<?>)next, value);
    myChild.show(getContent());
  }

  @Override
  public void setHandleAutoSelectionBeforeShow(boolean autoHandle) { myAutoHandleBeforeShow = autoHandle; }

  @Override
  protected boolean beforeShow() {
    if (myAutoHandleBeforeShow && getListStep().isAutoSelectionEnabled() && myModel.size() == 1) {
      myList.setSelectedIndex(0);
      handleSelect(true);
      return false;
    }
    return true;
  }

  @Override
  public void addListSelectionListener(ListSelectionListener listSelectionListener) { myList.addListSelectionListener(listSelectionListener); }
}
