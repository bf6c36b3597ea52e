// Stand-in for the IDE platform: the selection of an editor's primary caret.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.SelectionListener;

public interface SelectionModel {
  int getSelectionStart();

  int getSelectionEnd();

  void setSelection(int startOffset, int endOffset);

  void addSelectionListener(SelectionListener listener, Disposable parentDisposable);
}
