// Stand-in for the IDE platform: a toolbar button that shows its action's text too.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import java.awt.Dimension;

public class ActionButtonWithText extends ActionButton {
  public ActionButtonWithText(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    super(action, presentation, place, minimumSize);
  }
}
