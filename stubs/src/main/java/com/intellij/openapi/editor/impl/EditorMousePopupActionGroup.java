// Stand-in for the IDE platform: the actions of a context menu opened by a mouse event on an editor.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.event.EditorMouseEvent;

public class EditorMousePopupActionGroup extends ActionGroup {
  private final ActionGroup delegate;
  private final EditorMouseEvent event;

  public EditorMousePopupActionGroup(ActionGroup delegate, EditorMouseEvent event) {
    this.delegate = delegate;
    this.event = event;
  }

  public EditorMouseEvent getEvent() { return event; }

  @Override
  public AnAction[] getChildren(AnActionEvent e) { return delegate.getChildren(e); }
}
