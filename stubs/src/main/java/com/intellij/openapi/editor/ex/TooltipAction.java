// Stand-in for the IDE platform: the action offered in an editor's error tooltip.
package com.intellij.openapi.editor.ex;

public interface TooltipAction {
  String getText();
}
