// Stand-in for the IDE platform: the carets of an editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.CaretListener;
import java.util.List;

public interface CaretModel {
  Caret getPrimaryCaret();

  List<Caret> getAllCarets();

  int getOffset();

  void moveToOffset(int offset);

  List<CaretState> getCaretsAndSelections();

  void setCaretsAndSelections(List<? extends CaretState> caretStates);

  void addCaretListener(CaretListener listener, Disposable parentDisposable);

  void addCaretActionListener(CaretActionListener listener, Disposable parentDisposable);
}
