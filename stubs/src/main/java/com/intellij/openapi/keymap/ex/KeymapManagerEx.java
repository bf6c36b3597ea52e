// Stand-in for the IDE platform: the keymaps, filled from the <keyboard-shortcut> elements of the actions in plugin.xml.
package com.intellij.openapi.keymap.ex;

import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.keymap.Keymap;
import com.intellij.serviceContainer.PluginXml;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.KeyStroke;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Service
public final class KeymapManagerEx {
  private final Map<String, Keymap> keymaps = new LinkedHashMap<>();

  public KeymapManagerEx() {
    keymaps.put("$default", new Keymap("$default"));
    for (Element action : PluginXml.getInstance().actions) collect(action);
  }

  /**
   * Reads only the keystroke and keymap attributes, ignoring remove and replace-all; besides
   * $default, only keymaps named in plugin.xml exist, since no bundled keymap files are loaded as
   * the platform does.
   */
  private void collect(Element root) {
    NodeList shortcuts = root.getElementsByTagName("keyboard-shortcut");
    for (int i = 0; i < shortcuts.getLength(); i++) {
      Element shortcut = (Element)shortcuts.item(i);
      Element action = (Element)shortcut.getParentNode();
      KeyStroke first = KeyStroke.getKeyStroke(shortcut.getAttribute("first-keystroke"));
      if (first == null) continue;
      KeyStroke second = shortcut.hasAttribute("second-keystroke") ? KeyStroke.getKeyStroke(shortcut.getAttribute("second-keystroke")) : null;
      String name = shortcut.hasAttribute("keymap") ? shortcut.getAttribute("keymap") : "$default";
      keymaps.computeIfAbsent(name, Keymap::new).addShortcut(action.getAttribute("id"), new KeyboardShortcut(first, second));
    }
  }

  public static KeymapManagerEx getInstanceEx() { return ApplicationManager.getApplication().getService(KeymapManagerEx.class); }

  public synchronized Keymap[] getAllKeymaps() { return keymaps.values().toArray(new Keymap[0]); }
}
