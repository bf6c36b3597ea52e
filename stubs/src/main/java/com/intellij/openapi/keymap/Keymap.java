// Stand-in for the IDE platform: a named set of shortcuts per action id.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.Shortcut;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Keymap {
  private final String name;
  private final Map<String, List<Shortcut>> shortcuts = new HashMap<>();

  public Keymap(String name) { this.name = name; }

  public String getName() { return name; }

  /**
   * Returns only this keymap's own shortcuts; no parent keymap is consulted, unlike the platform's
   * keymaps.
   */
  public synchronized Shortcut[] getShortcuts(String actionId) {
    return shortcuts.getOrDefault(actionId, List.of()).toArray(new Shortcut[0]);
  }

  public synchronized void addShortcut(String actionId, Shortcut shortcut) {
    shortcuts.computeIfAbsent(actionId, k -> new ArrayList<>()).add(shortcut);
  }
}
