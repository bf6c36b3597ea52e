// Stand-in for the IDE platform: the action manager's wider interface.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ActionManager;

public abstract class ActionManagerEx extends ActionManager {
  public static ActionManagerEx getInstanceEx() { return (ActionManagerEx)getInstance(); }
}
