// Stand-in for the IDE platform: an action that does nothing, used as a placeholder.
package com.intellij.openapi.actionSystem;

public final class EmptyAction extends AnAction {
  public EmptyAction() { }

  public EmptyAction(String text, String description, javax.swing.Icon icon) { super(text, description, icon); }

  @Override
  public void update(AnActionEvent e) { e.getPresentation().setEnabled(false); }

  @Override
  public void actionPerformed(AnActionEvent e) { }
}
