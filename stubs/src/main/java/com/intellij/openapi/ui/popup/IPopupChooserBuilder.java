// Stand-in for the IDE platform: sets up a popup for choosing one of a list of items.
package com.intellij.openapi.ui.popup;

import com.intellij.util.Consumer;

public interface IPopupChooserBuilder<T> {
  IPopupChooserBuilder<T> setTitle(String title);
  IPopupChooserBuilder<T> setMovable(boolean movable);
  IPopupChooserBuilder<T> setResizable(boolean resizable);
  IPopupChooserBuilder<T> setRequestFocus(boolean requestFocus);
  IPopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback);
  JBPopup createPopup();
}
