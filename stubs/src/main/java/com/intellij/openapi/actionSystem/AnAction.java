// Stand-in for the IDE platform: an action, with its template presentation and shortcuts.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;
import javax.swing.Icon;

public abstract class AnAction {
  /** Name of the component property that changes when the actions registered on a component change. */
  public static final Key<Integer> ACTIONS_MOD_COUNT = Key.create("AnAction.ACTIONS_MOD_COUNT");

  private final Presentation templatePresentation = new Presentation();
  private ShortcutSet shortcutSet = CustomShortcutSet.EMPTY;

  protected AnAction() { }

  protected AnAction(String text) { templatePresentation.setText(text); }

  protected AnAction(String text, String description, Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description);
    templatePresentation.setIcon(icon);
  }

  public final Presentation getTemplatePresentation() { return templatePresentation; }

  public final String getTemplateText() { return templatePresentation.getText(); }

  public final ShortcutSet getShortcutSet() { return shortcutSet; }

  public final void setShortcutSet(ShortcutSet shortcutSet) { this.shortcutSet = shortcutSet; }

  /** Whether the action implements the platform's DumbAware marker (looked up by name: that type belongs to another part). */
  public boolean isDumbAware() { return implementsByName(getClass(), "com.intellij.openapi.project.DumbAware"); }

  private static boolean implementsByName(Class<?> c, String name) {
    for (; c != null; c = c.getSuperclass()) {
      for (Class<?> i : c.getInterfaces()) {
        if (i.getName().equals(name) || implementsByName(i, name)) return true;
      }
    }
    return false;
  }

  public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }

  public void update(AnActionEvent e) { }

  /** Whether a toolbar shows the action's text beside its icon. */
  public boolean displayTextInToolbar() { return false; }

  public abstract void actionPerformed(AnActionEvent e);

  @Override
  public String toString() { return getClass().getName() + "(" + templatePresentation.getText() + ")"; }
}
