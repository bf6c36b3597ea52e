// Stand-in for the IDE platform: a line marker renderer that reacts to clicks.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;
import java.awt.event.MouseEvent;

public interface ActiveGutterRenderer extends LineMarkerRenderer {
  default String getTooltipText() { return null; }

  default boolean canDoAction(Editor editor, MouseEvent e) { return true; }

  void doAction(Editor editor, MouseEvent e);
}
