// Stand-in for the IDE platform: the keymaps; the default one gives each action the shortcuts registered on it, plus any added.
package com.intellij.openapi.keymap.ex;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.keymap.Keymap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service
public final class KeymapManagerEx {
  private static final class KeymapImpl implements Keymap {
    private final String name;
    private final Map<String, List<Shortcut>> added = new ConcurrentHashMap<>();

    KeymapImpl(String name) { this.name = name; }

    @Override
    public String getName() { return name; }

    @Override
    public Shortcut[] getShortcuts(String actionId) {
      List<Shortcut> result = new ArrayList<>();
      AnAction action = ActionManager.getInstance().getAction(actionId);
      if (action != null && action.getShortcutSet() != null) result.addAll(Arrays.asList(action.getShortcutSet().getShortcuts()));
      result.addAll(added.getOrDefault(actionId, List.of()));
      return result.toArray(new Shortcut[0]);
    }

    @Override
    public void addShortcut(String actionId, Shortcut shortcut) { added.computeIfAbsent(actionId, k -> new ArrayList<>()).add(shortcut); }
  }

  private final Keymap activeKeymap = new KeymapImpl("$default");

  public static KeymapManagerEx getInstanceEx() { return ApplicationManager.getApplication().getService(KeymapManagerEx.class); }

  public Keymap getActiveKeymap() { return activeKeymap; }

  public Keymap[] getAllKeymaps() { return new Keymap[]{activeKeymap}; }
}
