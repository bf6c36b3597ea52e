// Stand-in for the IDE platform: opens a context menu for a mouse event on an editor.
package com.intellij.openapi.editor.event;

public interface EditorPopupHandler {
  boolean handlePopup(EditorMouseEvent event);
}
