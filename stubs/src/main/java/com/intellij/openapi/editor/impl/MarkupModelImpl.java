// Stand-in for the IDE platform: keeps the highlighters of a document in memory and tells its listeners.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.ex.MarkupIterator;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.impl.event.MarkupModelListener;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.LineMarkerRenderer;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.Disposer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class MarkupModelImpl implements MarkupModelEx {
  private final DocumentImpl document;
  private final List<RangeHighlighterImpl> highlighters = new CopyOnWriteArrayList<>();
  private final List<MarkupModelListener> listeners = new CopyOnWriteArrayList<>();

  public MarkupModelImpl(Document document) { this.document = (DocumentImpl)document; }

  @Override
  public Document getDocument() { return document; }

  @Override
  public RangeHighlighter addRangeHighlighter(TextAttributesKey key, int startOffset, int endOffset, int layer, HighlighterTargetArea targetArea) {
    return addRangeHighlighterAndChangeAttributes(key, startOffset, endOffset, layer, targetArea, false, null);
  }

  @Override
  public RangeHighlighterEx addRangeHighlighterAndChangeAttributes(TextAttributesKey key, int startOffset, int endOffset, int layer,
                                                                  HighlighterTargetArea targetArea, boolean isPersistent,
                                                                  Consumer<? super RangeHighlighterEx> changeAttributesAction) {
    // isPersistent is ignored, so every highlighter here is an ordinary range marker. The platform
    // instead makes a persistent highlighter that follows its line through edits.
    RangeHighlighterImpl highlighter = new RangeHighlighterImpl(this, startOffset, endOffset, key, layer, targetArea);
    if (changeAttributesAction != null) changeAttributesAction.accept(highlighter);
    highlighters.add(highlighter);
    for (MarkupModelListener listener : listeners) listener.afterAdded(highlighter);
    return highlighter;
  }

  @Override
  public void removeHighlighter(RangeHighlighter highlighter) { highlighter.dispose(); }

  @Override
  public RangeHighlighter[] getAllHighlighters() {
    return highlighters.stream().filter(RangeHighlighterImpl::isValid).toArray(RangeHighlighter[]::new);
  }

  @Override
  public void addMarkupModelListener(Disposable parentDisposable, MarkupModelListener listener) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  @Override
  public boolean processRangeHighlightersOverlappingWith(int start, int end, Predicate<? super RangeHighlighterEx> processor) {
    for (RangeHighlighterEx highlighter : overlapping(start, end)) {
      if (!processor.test(highlighter)) return false;
    }
    return true;
  }

  @Override
  public MarkupIterator<RangeHighlighterEx> overlappingIterator(int startOffset, int endOffset) {
    List<RangeHighlighterEx> list = overlapping(startOffset, endOffset);
    return new MarkupIterator<>() {
      private int index;

      @Override
      public RangeHighlighterEx peek() { return index < list.size() ? list.get(index) : null; }

      @Override
      public boolean hasNext() { return index < list.size(); }

      @Override
      public RangeHighlighterEx next() { return list.get(index++); }

      @Override
      public void dispose() { index = list.size(); }
    };
  }

  private List<RangeHighlighterEx> overlapping(int start, int end) {
    List<RangeHighlighterEx> result = new ArrayList<>();
    for (RangeHighlighterImpl h : highlighters) {
      if (h.isValid() && h.getStartOffset() <= end && h.getEndOffset() >= start) result.add(h);
    }
    result.sort(Comparator.comparingInt(RangeHighlighterEx::getStartOffset));
    return result;
  }

  /** A highlighter lives in the document like any range marker; disposing it takes it out of its model. */
  private static final class RangeHighlighterImpl extends DocumentImpl.RangeMarkerImpl implements RangeHighlighterEx {
    private final MarkupModelImpl model;
    private final int layer;
    private final HighlighterTargetArea targetArea;
    private TextAttributesKey textAttributesKey;
    private TextAttributes forcedTextAttributes;
    private LineMarkerRenderer lineMarkerRenderer;
    private GutterIconRenderer gutterIconRenderer;
    private Object errorStripeTooltip;
    private boolean thinErrorStripeMark;

    RangeHighlighterImpl(MarkupModelImpl model, int start, int end, TextAttributesKey key, int layer, HighlighterTargetArea targetArea) {
      super(model.document, start, end, false, false);
      this.model = model;
      this.textAttributesKey = key;
      this.layer = layer;
      this.targetArea = targetArea;
    }

    @Override
    public int getLayer() { return layer; }

    @Override
    public HighlighterTargetArea getTargetArea() { return targetArea; }

    @Override
    public TextAttributesKey getTextAttributesKey() { return textAttributesKey; }

    @Override
    public TextAttributes getForcedTextAttributes() { return forcedTextAttributes; }

    @Override
    public LineMarkerRenderer getLineMarkerRenderer() { return lineMarkerRenderer; }

    @Override
    public GutterIconRenderer getGutterIconRenderer() { return gutterIconRenderer; }

    @Override
    public Object getErrorStripeTooltip() { return errorStripeTooltip; }

    @Override
    public boolean isThinErrorStripeMark() { return thinErrorStripeMark; }

    @Override
    public void setLineMarkerRenderer(LineMarkerRenderer renderer) {
      lineMarkerRenderer = renderer;
      changed(true);
    }

    @Override
    public void setGutterIconRenderer(GutterIconRenderer renderer) {
      gutterIconRenderer = renderer;
      changed(true);
    }

    @Override
    public void setTextAttributes(TextAttributes textAttributes) {
      forcedTextAttributes = textAttributes;
      // The font-style and foreground-colour flags are always sent as false, even when the new
      // attributes change them. The platform compares the old and new attributes to set these
      // flags.
      changed(false);
    }

    @Override
    public void setErrorStripeTooltip(Object tooltipObject) {
      errorStripeTooltip = tooltipObject;
      changed(false);
    }

    /** Tells the model's listeners of a change to a highlighter already in it. */
    private void changed(boolean renderersChanged) {
      if (model.highlighters.contains(this)) {
        for (MarkupModelListener listener : model.listeners) listener.attributesChanged(this, renderersChanged, false, false);
      }
    }

    @Override
    public void copyFrom(RangeHighlighterEx other) {
      textAttributesKey = other.getTextAttributesKey();
      forcedTextAttributes = other.getForcedTextAttributes();
      lineMarkerRenderer = other.getLineMarkerRenderer();
      gutterIconRenderer = other.getGutterIconRenderer();
      errorStripeTooltip = other.getErrorStripeTooltip();
      thinErrorStripeMark = other.isThinErrorStripeMark();
      if (model.highlighters.contains(this)) {
        for (MarkupModelListener listener : model.listeners) listener.attributesChanged(this, true, true, true);
      }
    }

    @Override
    public void dispose() {
      boolean wasValid = isValid();
      super.dispose();
      if (wasValid && model.highlighters.remove(this)) {
        for (MarkupModelListener listener : model.listeners) listener.afterRemoved(this);
      }
    }
  }
}
