// Stand-in for the IDE platform: a group whose children are added to it.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adds any action as given, even the group itself; the platform refuses to add a group to itself.
 */
public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> children = new CopyOnWriteArrayList<>();

  public DefaultActionGroup() { }

  public DefaultActionGroup(AnAction... actions) { children.addAll(Arrays.asList(actions)); }

  public DefaultActionGroup(String name, boolean popup) { super(name, popup); }

  public final void add(AnAction action) { children.add(action); }

  public final void addAll(List<? extends AnAction> actions) { children.addAll(actions); }

  public final void addSeparator() { children.add(Separator.getInstance()); }

  public final void remove(AnAction action) { children.remove(action); }

  public final void removeAll() { children.clear(); }

  public final int getChildrenCount() { return children.size(); }

  @Override
  public AnAction[] getChildren(AnActionEvent e) { return children.toArray(new AnAction[0]); }

  public final AnAction[] getChildren(ActionManager actionManager) { return children.toArray(new AnAction[0]); }

  public final List<AnAction> getChildActionsOrStubs() { return new ArrayList<>(children); }
}
