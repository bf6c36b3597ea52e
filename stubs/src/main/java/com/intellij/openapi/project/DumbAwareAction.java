// Stand-in for the IDE platform: an action that works while indexes are not ready.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
  protected DumbAwareAction() { }
}
