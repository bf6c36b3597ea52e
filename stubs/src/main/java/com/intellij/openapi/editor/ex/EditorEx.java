// Stand-in for the IDE platform: an editor with its Swing parts, file, highlighter and popup handlers.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.EditorPopupHandler;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import java.beans.PropertyChangeListener;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public interface EditorEx extends Editor {
  String PROP_HIGHLIGHTER = "highlighter";

  @Override
  MarkupModelEx getMarkupModel();

  @Override
  FoldingModelEx getFoldingModel();

  EditorGutterComponentEx getGutterComponentEx();

  JScrollPane getScrollPane();

  JComponent getPermanentHeaderComponent();

  EditorHighlighter getHighlighter();

  void setHighlighter(EditorHighlighter highlighter);

  void setViewer(boolean isViewer);

  void setOneLineMode(boolean isOneLineMode);

  String getContextMenuGroupId();

  void setContextMenuGroupId(String groupId);

  void installPopupHandler(EditorPopupHandler popupHandler);

  void addPropertyChangeListener(PropertyChangeListener listener, Disposable parentDisposable);
}
