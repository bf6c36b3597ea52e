// Stand-in for the IDE platform: the visible area of an editor, moved by scroll requests that go to the listeners first.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.event.VisibleAreaEvent;
import com.intellij.openapi.editor.event.VisibleAreaListener;
import com.intellij.openapi.util.Disposer;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScrollingModelImpl implements ScrollingModel {
  private final EditorImpl editor;
  private final List<VisibleAreaListener> visibleAreaListeners = new CopyOnWriteArrayList<>();
  private final List<ScrollRequestListener> scrollRequestListeners = new CopyOnWriteArrayList<>();
  private int verticalOffset;

  ScrollingModelImpl(EditorImpl editor) { this.editor = editor; }

  @Override
  public Rectangle getVisibleArea() {
    Dimension size = editor.getScrollPane().getViewport().getExtentSize();
    return new Rectangle(0, verticalOffset, size.width, size.height);
  }

  @Override
  public void scrollTo(LogicalPosition position, ScrollType scrollType) {
    for (ScrollRequestListener listener : scrollRequestListeners) listener.scrollRequested(position, scrollType);
    Rectangle area = getVisibleArea();
    // The target y is the logical line times the line height, so folded regions, block inlays and
    // soft wraps are not counted. The horizontal position never moves either, unlike in the
    // platform.
    int y = position.line * editor.getLineHeight();
    int target = switch (scrollType) {
      case CENTER -> y - area.height / 2;
      case CENTER_UP -> y - area.height / 3;
      case CENTER_DOWN -> y - area.height * 2 / 3;
      case MAKE_VISIBLE, RELATIVE -> y < area.y ? y : y + editor.getLineHeight() > area.y + area.height ? y + editor.getLineHeight() - area.height : area.y;
    };
    scrollVertically(Math.max(0, target));
  }

  private void scrollVertically(int offset) {
    if (offset == verticalOffset) return;
    Rectangle old = getVisibleArea();
    verticalOffset = offset;
    VisibleAreaEvent event = new VisibleAreaEvent(editor, old, getVisibleArea());
    for (VisibleAreaListener listener : visibleAreaListeners) listener.visibleAreaChanged(event);
  }

  /** Scrolling is never animated here. */
  @Override
  public void disableAnimation() { }

  @Override
  public void enableAnimation() { }

  @Override
  public void addVisibleAreaListener(VisibleAreaListener listener, Disposable parentDisposable) {
    visibleAreaListeners.add(listener);
    Disposer.register(parentDisposable, () -> visibleAreaListeners.remove(listener));
  }

  public void addScrollRequestListener(ScrollRequestListener listener, Disposable parentDisposable) {
    scrollRequestListeners.add(listener);
    Disposer.register(parentDisposable, () -> scrollRequestListeners.remove(listener));
  }
}
