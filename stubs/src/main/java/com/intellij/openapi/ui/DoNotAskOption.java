// Stand-in for the IDE platform: the "do not ask again" check box of a message box.
package com.intellij.openapi.ui;

public interface DoNotAskOption {
  boolean isToBeShown();

  void setToBeShown(boolean toBeShown, int exitCode);

  default boolean canBeHidden() { return true; }

  default boolean shouldSaveOptionsOnCancel() { return false; }

  String getDoNotShowMessage();
}
