// Stand-in for the IDE platform: a place in a source file (file, line, offset).
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;

public interface XSourcePosition {
  VirtualFile getFile();

  int getLine();

  int getOffset();

  static boolean isOnTheSameLine(XSourcePosition position1, XSourcePosition position2) {
    if (position1 == null || position2 == null) return false;
    return position1.getFile().equals(position2.getFile()) && position1.getLine() == position2.getLine();
  }
}
