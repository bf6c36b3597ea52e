// Stand-in for the IDE platform: the "New" group (new file, new class, ...) and its popup.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import java.util.function.Predicate;

public final class NewActionGroup {
  private NewActionGroup() { }

  /** Whether an action of the group (and of its sub-groups: popup ones only when asked) matches. */
  public static boolean anyActionFromGroupMatches(ActionGroup group, boolean processPopupSubGroups, Predicate<? super AnAction> condition) {
    for (AnAction child : group.getChildren(null)) {
      if (condition.test(child)) return true;
      if (child instanceof ActionGroup childGroup && (processPopupSubGroups || !childGroup.isPopup())
          && anyActionFromGroupMatches(childGroup, processPopupSubGroups, condition)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the action is in the popup menu of new items (the "NewGroup" group with its sub-groups). */
  public static boolean isActionInNewPopupMenu(AnAction action) {
    AnAction group = ActionManager.getInstance().getAction("NewGroup");
    return group instanceof ActionGroup newGroup && anyActionFromGroupMatches(newGroup, true, a -> a == action);
  }
}
