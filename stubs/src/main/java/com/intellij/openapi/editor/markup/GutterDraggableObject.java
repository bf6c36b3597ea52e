// Stand-in for the IDE platform: a gutter icon that can be dragged to another line.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.vfs.VirtualFile;

public interface GutterDraggableObject {
  boolean copy(int line, VirtualFile file, int actionId);

  default void remove() { }
}
