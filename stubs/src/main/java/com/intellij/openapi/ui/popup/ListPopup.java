// Stand-in for the IDE platform: a popup that shows the values of a list step.
package com.intellij.openapi.ui.popup;

import java.awt.event.InputEvent;
import javax.swing.event.ListSelectionListener;

public interface ListPopup extends JBPopup {
  ListPopupStep<?> getListStep();

  void handleSelect(boolean handleFinalChoices);

  void handleSelect(boolean handleFinalChoices, InputEvent e);

  void setHandleAutoSelectionBeforeShow(boolean autoHandle);

  void addListSelectionListener(ListSelectionListener listSelectionListener);
}
