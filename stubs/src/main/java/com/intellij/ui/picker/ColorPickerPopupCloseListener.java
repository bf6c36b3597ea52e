// Stand-in for the IDE platform: told when a colour popup closes.
package com.intellij.ui.picker;

@FunctionalInterface
public interface ColorPickerPopupCloseListener {
  void onPopupClosed();
}
