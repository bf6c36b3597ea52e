// Stand-in for the IDE platform: a popup showing one step; choosing a value may open a child popup with the next step.
package com.intellij.ui.popup;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.ui.speedSearch.SpeedSearch;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;

public abstract class WizardPopup extends AbstractPopup {
  private final WizardPopup myParent;
  protected final PopupStep<Object> myStep;
  private final InputMap myInputMap = new InputMap();
  private final ActionMap myActionMap = new ActionMap();
  private final SpeedSearch mySpeedSearch = new SpeedSearch();

  @SuppressWarnings("unchecked")
  protected WizardPopup(Project project, WizardPopup parent, PopupStep<?> step) {
    myParent = parent;
    myStep = (PopupStep<Object>)step;
    init(project, createContent(), null, step.getTitle());
  }

  /** Makes the component that shows the step. */
  protected abstract JComponent createContent();

  public WizardPopup getParent() { return myParent; }

  public PopupStep<Object> getStep() { return myStep; }

  /** Key strokes of the popup, mapped to names of actions in the action map. */
  public InputMap getOwnInputMap() { return myInputMap; }

  public ActionMap getOwnActionMap() { return myActionMap; }

  public SpeedSearch getSpeedSearch() { return mySpeedSearch; }

  /** Runs when a final choice is made. */
  public void setOkHandler(Runnable okHandler) { myOkHandler = okHandler; }

  @Override
  public void cancel(java.awt.event.InputEvent e) {
    boolean wasDisposed = isDisposed();
    super.cancel(e);
    if (!wasDisposed && isDisposed()) myStep.canceled();
  }
}
