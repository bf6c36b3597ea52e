// Stand-in for the IDE platform: the inlays of an editor, found by placement and offset.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayProperties;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.Disposer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InlayModelImpl implements InlayModel {
  private final EditorImpl editor;
  private final List<Inlay<?>> inlays = new CopyOnWriteArrayList<>();
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private boolean considerCaretPositionOnDocumentUpdates = true;

  InlayModelImpl(EditorImpl editor) { this.editor = editor; }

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

  /**
   * Matches come back in the order the inlays were added, not sorted by offset as the platform
   * returns inline elements.
   */
  private List<Inlay<?>> find(int startOffset, int endOffset, Inlay.Placement placement) {
    List<Inlay<?>> result = new ArrayList<>();
    for (Inlay<?> inlay : inlays) {
      int offset = ((RangeMarker)inlay).getStartOffset();
      if (inlay.getPlacement() == placement && offset >= startOffset && offset <= endOffset) result.add(inlay);
    }
    return result;
  }

  @Override
  public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer) {
    return add(offset, Inlay.Placement.INLINE, relatesToPrecedingText, new InlayProperties(), renderer);
  }

  @Override
  public <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, InlayProperties properties, T renderer) {
    return add(offset, properties.isShowAbove() ? Inlay.Placement.ABOVE_LINE : Inlay.Placement.BELOW_LINE, false, properties, renderer);
  }

  @Override
  public <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset, InlayProperties properties, T renderer) {
    return add(offset, Inlay.Placement.AFTER_LINE_END, false, properties, renderer);
  }

  private <T> Inlay<T> add(int offset, Inlay.Placement placement, boolean relatesToPrecedingText, InlayProperties properties, T renderer) {
    InlayImpl<T> inlay = new InlayImpl<>(offset, placement, relatesToPrecedingText, properties, renderer);
    inlays.add(inlay);
    for (Listener l : listeners) l.onAdded(inlay);
    return inlay;
  }

  /** An inlay at an offset that moves with the edits of the document; disposing it removes it. */
  private final class InlayImpl<T> extends DocumentImpl.RangeMarkerImpl implements Inlay<T> {
    private final Placement placement;
    private final boolean relatesToPrecedingText;
    private final InlayProperties properties;
    private final T renderer;

    InlayImpl(int offset, Placement placement, boolean relatesToPrecedingText, InlayProperties properties, T renderer) {
      super((DocumentImpl)editor.getDocument(), offset, offset, relatesToPrecedingText, !relatesToPrecedingText);
      this.placement = placement;
      this.relatesToPrecedingText = relatesToPrecedingText;
      this.properties = properties;
      this.renderer = renderer;
    }

    @Override public Editor getEditor() { return editor; }
    @Override public T getRenderer() { return renderer; }
    @Override public Placement getPlacement() { return placement; }
    @Override public InlayProperties getProperties() { return properties; }
    @Override public boolean isRelatedToPrecedingText() { return relatesToPrecedingText; }
    @Override public int getOffset() { return getStartOffset(); }

    @Override
    public void dispose() {
      if (!inlays.remove(this)) return;
      super.dispose();
      for (Listener l : listeners) l.onRemoved(this);
    }
  }

  /** Inlays are added and updated one by one here, never in a batch. */
  @Override
  public boolean isInBatchMode() { return false; }

  /**
   * The flag is stored but nothing here reads it, so it changes nothing. In the platform it
   * decides how inlays at the caret move when the document changes.
   */
  @Override
  public void setConsiderCaretPositionOnDocumentUpdates(boolean enabled) { considerCaretPositionOnDocumentUpdates = enabled; }

  @Override
  public void addListener(Listener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }
}
