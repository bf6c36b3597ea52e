// Stand-in for the IDE platform: a chooser popup over a list or table; when the popup closes with OK the selected item is handed to the callback.
package com.intellij.openapi.ui.popup;

import com.intellij.util.Consumer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;

public class PopupChooserBuilder<T> implements IPopupChooserBuilder<T> {
  private final JComponent myChooser;
  private String myTitle;
  private boolean myMovable;
  private boolean myResizable;
  private boolean myRequestFocus = true;
  private Consumer<? super T> myItemChosenCallback;

  public PopupChooserBuilder(JList<T> list) { myChooser = list; }

  public PopupChooserBuilder(JTable table) { myChooser = table; }

  public JComponent getChooserComponent() { return myChooser; }

  @Override
  public PopupChooserBuilder<T> setTitle(String title) {
    myTitle = title;
    return this;
  }

  @Override
  public PopupChooserBuilder<T> setMovable(boolean movable) {
    myMovable = movable;
    return this;
  }

  @Override
  public PopupChooserBuilder<T> setResizable(boolean resizable) {
    myResizable = resizable;
    return this;
  }

  @Override
  public PopupChooserBuilder<T> setRequestFocus(boolean requestFocus) {
    myRequestFocus = requestFocus;
    return this;
  }

  @Override
  public PopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
    myItemChosenCallback = callback;
    return this;
  }

  @Override
  @SuppressWarnings("unchecked")
  public JBPopup createPopup() {
    return JBPopupFactory.getInstance().createComponentPopupBuilder(myChooser, myChooser)
      .setTitle(myTitle).setMovable(myMovable).setResizable(myResizable).setRequestFocus(myRequestFocus)
      .setOkHandler(() -> {
        Object selected = myChooser instanceof JList<?> list ? list.getSelectedValue()
                          : ((JTable)myChooser).getSelectedRow() < 0 ? null
                          : ((JTable)myChooser).getValueAt(((JTable)myChooser).getSelectedRow(), 0);
        if (selected != null && myItemChosenCallback != null) myItemChosenCallback.consume((T)selected);
      })
      .createPopup();
  }
}
