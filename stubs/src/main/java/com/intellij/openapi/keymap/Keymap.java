// Stand-in for the IDE platform: a named set of shortcuts for actions.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.Shortcut;

public interface Keymap {
  String getName();

  Shortcut[] getShortcuts(String actionId);

  void addShortcut(String actionId, Shortcut shortcut);
}
