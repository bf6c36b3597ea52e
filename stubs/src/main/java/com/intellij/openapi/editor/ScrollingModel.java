// Stand-in for the IDE platform: the visible area of an editor and its scrolling.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.VisibleAreaListener;
import java.awt.Rectangle;

public interface ScrollingModel {
  Rectangle getVisibleArea();

  void scrollTo(LogicalPosition position, ScrollType scrollType);

  void disableAnimation();

  void enableAnimation();

  void addVisibleAreaListener(VisibleAreaListener listener, Disposable parentDisposable);
}
