// Stand-in for the IDE platform: a text editor over a document, with carets, scrolling, folding, markup and inlays.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import java.awt.Point;
import javax.swing.JComponent;

public interface Editor extends UserDataHolder {
  Document getDocument();

  Project getProject();

  VirtualFile getVirtualFile();

  EditorKind getEditorKind();

  boolean isDisposed();

  boolean isViewer();

  boolean isOneLineMode();

  CaretModel getCaretModel();

  SelectionModel getSelectionModel();

  ScrollingModel getScrollingModel();

  FoldingModel getFoldingModel();

  MarkupModel getMarkupModel();

  InlayModel getInlayModel();

  EditorSettings getSettings();

  EditorColorsScheme getColorsScheme();

  EditorGutter getGutter();

  JComponent getComponent();

  JComponent getContentComponent();

  JComponent getHeaderComponent();

  int getLineHeight();

  LogicalPosition xyToLogicalPosition(Point p);

  LogicalPosition offsetToLogicalPosition(int offset);

  int logicalPositionToOffset(LogicalPosition pos);

  VisualPosition offsetToVisualPosition(int offset);

  int visualPositionToOffset(VisualPosition pos);

  VisualPosition logicalToVisualPosition(LogicalPosition pos);

  LogicalPosition visualToLogicalPosition(VisualPosition pos);
}
