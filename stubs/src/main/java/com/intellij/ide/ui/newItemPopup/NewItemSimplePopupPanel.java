// Stand-in for the IDE platform: the panel of the "new item" popup (a name field over a list), with its apply action.
package com.intellij.ide.ui.newItemPopup;

import com.intellij.util.Consumer;
import java.awt.event.InputEvent;
import javax.swing.JPanel;

public class NewItemSimplePopupPanel extends JPanel {
  protected Consumer<? super InputEvent> myApplyAction = event -> { };

  public Consumer<? super InputEvent> getApplyAction() { return myApplyAction; }

  public void setApplyAction(Consumer<? super InputEvent> applyAction) { myApplyAction = applyAction; }
}
