// Stand-in for the IDE platform: a mouse event on an editor, with what it hit.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import java.awt.event.MouseEvent;
import java.util.EventObject;

public class EditorMouseEvent extends EventObject {
  private final MouseEvent mouseEvent;
  private final EditorMouseEventArea area;
  private final int offset;
  private final LogicalPosition logicalPosition;
  private final VisualPosition visualPosition;
  private final boolean isOverText;
  private final FoldRegion collapsedFoldRegion;
  private final Inlay<?> inlay;
  private final GutterIconRenderer gutterIconRenderer;

  public EditorMouseEvent(Editor editor, MouseEvent mouseEvent, EditorMouseEventArea area) {
    // Always reports the point as over text, with no fold region, inlay or gutter icon, while the
    // IDE works these out from the point.
    this(editor, mouseEvent, area, editor.logicalPositionToOffset(editor.xyToLogicalPosition(mouseEvent.getPoint())),
         editor.xyToLogicalPosition(mouseEvent.getPoint()), editor.logicalToVisualPosition(editor.xyToLogicalPosition(mouseEvent.getPoint())),
         true, null, null, null);
  }

  public EditorMouseEvent(Editor editor, MouseEvent mouseEvent, EditorMouseEventArea area, int offset,
                          LogicalPosition logicalPosition, VisualPosition visualPosition, boolean isOverText,
                          FoldRegion collapsedFoldRegion, Inlay<?> inlay, GutterIconRenderer gutterIconRenderer) {
    super(editor);
    this.mouseEvent = mouseEvent;
    this.area = area;
    this.offset = offset;
    this.logicalPosition = logicalPosition;
    this.visualPosition = visualPosition;
    this.isOverText = isOverText;
    this.collapsedFoldRegion = collapsedFoldRegion;
    this.inlay = inlay;
    this.gutterIconRenderer = gutterIconRenderer;
  }

  public Editor getEditor() { return (Editor)getSource(); }

  public MouseEvent getMouseEvent() { return mouseEvent; }

  public EditorMouseEventArea getArea() { return area; }

  public int getOffset() { return offset; }

  public LogicalPosition getLogicalPosition() { return logicalPosition; }

  public VisualPosition getVisualPosition() { return visualPosition; }

  public boolean isOverText() { return isOverText; }

  public FoldRegion getCollapsedFoldRegion() { return collapsedFoldRegion; }

  public Inlay<?> getInlay() { return inlay; }

  public GutterIconRenderer getGutterIconRenderer() { return gutterIconRenderer; }
}
