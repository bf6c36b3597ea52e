// Stand-in for the IDE platform: a popup step that shows a tree of values.
package com.intellij.openapi.ui.popup;

import java.util.List;

public interface TreePopupStep<T> extends PopupStep<T> {
  /** The children of a value; null gives the top values. */
  List<T> getChildren(T parent);

  String getTextFor(T value);

  boolean isSelectable(T value);
}
