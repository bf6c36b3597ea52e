// Stand-in for the IDE platform: the inlays of an editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import java.util.EventListener;
import java.util.List;

public interface InlayModel {
  List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset);

  List<Inlay<?>> getBlockElementsInRange(int startOffset, int endOffset);

  List<Inlay<?>> getAfterLineEndElementsInRange(int startOffset, int endOffset);

  boolean isInBatchMode();

  <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer);

  <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, InlayProperties properties, T renderer);

  <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset, InlayProperties properties, T renderer);

  void setConsiderCaretPositionOnDocumentUpdates(boolean enabled);

  void addListener(Listener listener, Disposable parentDisposable);

  interface Listener extends EventListener {
    default void onAdded(Inlay<?> inlay) { }

    default void onUpdated(Inlay<?> inlay) { }

    default void onRemoved(Inlay<?> inlay) { }

    default void onBatchModeFinish(Editor editor) { }
  }
}
