// Stand-in for the IDE platform: a list popup that stands in front of another one and hands the list work to it.
package com.intellij.ui.popup.list;

import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import java.awt.event.InputEvent;
import javax.swing.event.ListSelectionListener;

public interface ListPopupWrapper extends ListPopup {
  ListPopup getBasePopup();

  @Override
  default ListPopupStep<?> getListStep() { return getBasePopup().getListStep(); }

  @Override
  default void handleSelect(boolean handleFinalChoices) { getBasePopup().handleSelect(handleFinalChoices); }

  @Override
  default void handleSelect(boolean handleFinalChoices, InputEvent e) { getBasePopup().handleSelect(handleFinalChoices, e); }

  @Override
  default void setHandleAutoSelectionBeforeShow(boolean autoHandle) { getBasePopup().setHandleAutoSelectionBeforeShow(autoHandle); }

  @Override
  default void addListSelectionListener(ListSelectionListener listener) { getBasePopup().addListSelectionListener(listener); }
}
