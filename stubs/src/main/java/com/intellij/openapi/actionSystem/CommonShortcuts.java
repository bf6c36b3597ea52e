// Stand-in for the IDE platform: shortcut sets used all over the UI.
package com.intellij.openapi.actionSystem;

import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;

public final class CommonShortcuts {
  public static final ShortcutSet ENTER = new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

  public static ShortcutSet getMoveUp() { return new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0)); }

  public static ShortcutSet getMoveDown() { return new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0)); }
}
