// Stand-in for the IDE platform: a popup step that shows a list of values.
package com.intellij.openapi.ui.popup;

import java.util.List;
import javax.swing.Icon;

public interface ListPopupStep<T> extends PopupStep<T> {
  List<T> getValues();

  boolean isSelectable(T value);

  Icon getIconFor(T value);

  String getTextFor(T value);

  ListSeparator getSeparatorAbove(T value);

  int getDefaultOptionIndex();
}
