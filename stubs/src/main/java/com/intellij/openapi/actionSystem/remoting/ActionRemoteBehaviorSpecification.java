// Stand-in for the IDE platform: an action that declares where it runs in split mode.
package com.intellij.openapi.actionSystem.remoting;

import com.intellij.openapi.actionSystem.ActionWithDelegate;
import com.intellij.openapi.actionSystem.AnAction;

public interface ActionRemoteBehaviorSpecification {
  ActionRemoteBehavior getBehavior();

  /** The behaviour the action (or the action it wraps) declares, or null. */
  static ActionRemoteBehavior getActionDeclaredBehavior(AnAction action) {
    if (action instanceof ActionRemoteBehaviorSpecification) return ((ActionRemoteBehaviorSpecification)action).getBehavior();
    if (action instanceof ActionWithDelegate && ((ActionWithDelegate<?>)action).getDelegate() instanceof AnAction) {
      return getActionDeclaredBehavior((AnAction)((ActionWithDelegate<?>)action).getDelegate());
    }
    return null;
  }
}
