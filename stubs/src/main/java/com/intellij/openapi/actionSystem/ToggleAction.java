// Stand-in for the IDE platform: an action with an on/off state.
package com.intellij.openapi.actionSystem;

public abstract class ToggleAction extends AnAction {
  public static final com.intellij.openapi.util.Key<Boolean> SELECTED_KEY = com.intellij.openapi.util.Key.create("selected");

  protected ToggleAction() { }

  protected ToggleAction(String text) { super(text); }

  public abstract boolean isSelected(AnActionEvent e);

  public abstract void setSelected(AnActionEvent e, boolean state);

  @Override
  public void update(AnActionEvent e) { e.getPresentation().putClientProperty(SELECTED_KEY, isSelected(e)); }

  @Override
  public void actionPerformed(AnActionEvent e) {
    boolean state = !isSelected(e);
    setSelected(e, state);
    e.getPresentation().putClientProperty(SELECTED_KEY, state);
  }
}
