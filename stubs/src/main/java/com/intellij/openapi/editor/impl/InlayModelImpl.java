// Stand-in for the IDE platform: the inlays of an editor, found by placement and offset.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.Disposer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InlayModelImpl implements InlayModel {
  private final List<Inlay<?>> inlays = new CopyOnWriteArrayList<>();
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private boolean considerCaretPositionOnDocumentUpdates = true;

  /** Whether a block inlay stays visible when the lines around it are folded. */
  public static boolean showWhenFolded(Inlay<?> inlay) { return inlay.getProperties().isShowWhenFolded(); }

  @Override
  public List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset) { return find(startOffset, endOffset, Inlay.Placement.INLINE); }

  @Override
  public List<Inlay<?>> getBlockElementsInRange(int startOffset, int endOffset) {
    List<Inlay<?>> result = find(startOffset, endOffset, Inlay.Placement.ABOVE_LINE);
    result.addAll(find(startOffset, endOffset, Inlay.Placement.BELOW_LINE));
    return result;
  }

  @Override
  public List<Inlay<?>> getAfterLineEndElementsInRange(int startOffset, int endOffset) { return find(startOffset, endOffset, Inlay.Placement.AFTER_LINE_END); }

  private List<Inlay<?>> find(int startOffset, int endOffset, Inlay.Placement placement) {
    List<Inlay<?>> result = new ArrayList<>();
    for (Inlay<?> inlay : inlays) {
      int offset = ((RangeMarker)inlay).getStartOffset();
      if (inlay.getPlacement() == placement && offset >= startOffset && offset <= endOffset) result.add(inlay);
    }
    return result;
  }

  /** Inlays are added and updated one by one here, never in a batch. */
  @Override
  public boolean isInBatchMode() { return false; }

  @Override
  public void setConsiderCaretPositionOnDocumentUpdates(boolean enabled) { considerCaretPositionOnDocumentUpdates = enabled; }

  @Override
  public void addListener(Listener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }
}
