// Stand-in for the IDE platform: the quick fix offered in an error tooltip, named by its text.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.ex.TooltipAction;

public class DaemonTooltipAction implements TooltipAction {
  public final String myActionText;
  public final int myActualOffset;

  public DaemonTooltipAction(String actionText, int actualOffset) {
    myActionText = actionText;
    myActualOffset = actualOffset;
  }

  @Override
  public String getText() { return myActionText; }
}
