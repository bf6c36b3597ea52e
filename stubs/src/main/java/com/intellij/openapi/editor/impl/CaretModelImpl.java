// Stand-in for the IDE platform: the carets of an editor; they follow the document's edits and tell their listeners.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.CaretActionListener;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.CaretState;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class CaretModelImpl implements CaretModel, DocumentListener {
  private final EditorImpl editor;
  private final List<CaretImpl> carets = new CopyOnWriteArrayList<>();
  private final List<CaretListener> caretListeners = new CopyOnWriteArrayList<>();
  private final List<CaretActionListener> caretActionListeners = new CopyOnWriteArrayList<>();
  final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();

  CaretModelImpl(EditorImpl editor) {
    this.editor = editor;
    carets.add(new CaretImpl());
  }

  @Override
  public Caret getPrimaryCaret() { return carets.get(carets.size() - 1); }

  /**
   * Carets come in list order here; the IDE sorts them by position.
   */
  @Override
  public List<Caret> getAllCarets() { return new ArrayList<>(carets); }

  @Override
  public int getOffset() { return getPrimaryCaret().getOffset(); }

  @Override
  public void moveToOffset(int offset) { getPrimaryCaret().moveToOffset(offset); }

  @Override
  public List<CaretState> getCaretsAndSelections() {
    List<CaretState> states = new ArrayList<>();
    for (CaretImpl caret : carets) {
      states.add(new CaretState(editor.offsetToLogicalPosition(caret.offset), editor.offsetToLogicalPosition(caret.selectionStart),
                                editor.offsetToLogicalPosition(caret.selectionEnd)));
    }
    return states;
  }

  @Override
  public void setCaretsAndSelections(List<? extends CaretState> caretStates) {
    while (carets.size() > Math.max(1, caretStates.size())) {
      CaretImpl removed = carets.remove(0);
      for (CaretListener listener : caretListeners) listener.caretRemoved(new CaretEvent(removed));
    }
    while (carets.size() < caretStates.size()) {
      CaretImpl added = new CaretImpl();
      carets.add(0, added);
      for (CaretListener listener : caretListeners) listener.caretAdded(new CaretEvent(added));
    }
    for (int i = 0; i < caretStates.size(); i++) {
      CaretState state = caretStates.get(i);
      CaretImpl caret = carets.get(i);
      if (state.getCaretPosition() != null) caret.moveToOffset(editor.logicalPositionToOffset(state.getCaretPosition()));
      if (state.getSelectionStart() != null && state.getSelectionEnd() != null) {
        caret.setSelection(editor.logicalPositionToOffset(state.getSelectionStart()), editor.logicalPositionToOffset(state.getSelectionEnd()));
      }
    }
  }

  @Override
  public void addCaretListener(CaretListener listener, Disposable parentDisposable) {
    caretListeners.add(listener);
    Disposer.register(parentDisposable, () -> caretListeners.remove(listener));
  }

  @Override
  public void addCaretActionListener(CaretActionListener listener, Disposable parentDisposable) {
    caretActionListeners.add(listener);
    Disposer.register(parentDisposable, () -> caretActionListeners.remove(listener));
  }

  /** Runs an action for each caret, with the all-carets listeners told around it. */
  public void runForEachCaret(Consumer<Caret> action) {
    for (CaretActionListener listener : caretActionListeners) listener.beforeAllCaretsAction();
    try {
      for (Caret caret : getAllCarets()) action.accept(caret);
    }
    finally {
      for (CaretActionListener listener : caretActionListeners) listener.afterAllCaretsAction();
    }
  }

  public String dumpState() {
    StringBuilder result = new StringBuilder("carets:");
    for (CaretImpl caret : carets) {
      result.append(" [offset=").append(caret.offset).append(", selection=").append(caret.selectionStart).append('-').append(caret.selectionEnd).append(']');
    }
    return result.toString();
  }

  @Override
  public void documentChanged(DocumentEvent e) {
    for (CaretImpl caret : carets) {
      int old = caret.offset;
      caret.offset = shift(caret.offset, e);
      caret.selectionStart = shift(caret.selectionStart, e);
      caret.selectionEnd = shift(caret.selectionEnd, e);
      if (old != caret.offset) for (CaretListener listener : caretListeners) listener.caretPositionChanged(new CaretEvent(caret));
    }
  }

  private static int shift(int offset, DocumentEvent e) {
    int oldEnd = e.getOffset() + e.getOldLength();
    if (offset < e.getOffset() || offset == e.getOffset() && e.getOldLength() > 0) return offset;
    if (offset >= oldEnd) return offset + e.getNewLength() - e.getOldLength();
    return e.getOffset() + e.getNewLength();
  }

  private final class CaretImpl extends UserDataHolderBase implements Caret {
    private int offset;
    private int selectionStart;
    private int selectionEnd;

    @Override
    public Editor getEditor() { return editor; }

    @Override
    public int getOffset() { return offset; }

    @Override
    public void moveToOffset(int newOffset) {
      int clamped = Math.max(0, Math.min(newOffset, editor.getDocument().getTextLength()));
      if (clamped == offset) return;
      offset = clamped;
      for (CaretListener listener : caretListeners) listener.caretPositionChanged(new CaretEvent(this));
    }

    @Override
    public int getSelectionStart() { return selectionStart; }

    @Override
    public int getSelectionEnd() { return selectionEnd; }

    @Override
    public void setSelection(int startOffset, int endOffset) {
      int oldStart = selectionStart, oldEnd = selectionEnd;
      selectionStart = Math.min(startOffset, endOffset);
      selectionEnd = Math.max(startOffset, endOffset);
      if (oldStart == selectionStart && oldEnd == selectionEnd) return;
      SelectionEvent event = new SelectionEvent(editor, oldStart, oldEnd, selectionStart, selectionEnd);
      for (SelectionListener listener : selectionListeners) listener.selectionChanged(event);
    }
  }
}
