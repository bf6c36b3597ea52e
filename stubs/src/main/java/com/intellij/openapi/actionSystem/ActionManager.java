// Stand-in for the IDE platform: the registry of actions by id, and the maker of toolbars and context menus.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.actionSystem.impl.ActionManagerImpl;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;

/**
 * Falls back to the ActionManagerImpl service when no ActionManager service exists; the platform
 * asks only for ActionManager.
 */
public abstract class ActionManager {
  public static ActionManager getInstance() {
    Application app = ApplicationManager.getApplication();
    ActionManager overridden = app.getService(ActionManager.class);
    return overridden != null ? overridden : app.getService(ActionManagerImpl.class);
  }

  public abstract AnAction getAction(String actionId);

  public abstract String getId(AnAction action);

  public abstract boolean isGroup(String actionId);

  public abstract void registerAction(String actionId, AnAction action);

  public abstract void unregisterAction(String actionId);

  public abstract ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal);

  public abstract ActionPopupMenu createActionPopupMenu(String place, ActionGroup group);
}
