// Stand-in for the IDE platform: an editor held in memory, with fixed-size lines and columns for its geometry.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.*;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorPopupHandler;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.editor.ex.*;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import java.awt.BorderLayout;
import java.awt.Point;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EditorImpl extends UserDataHolderBase implements EditorEx {
  private static final int LINE_HEIGHT = 16;
  private static final int COLUMN_WIDTH = 8;

  private final Document document;
  private final Project project;
  private final VirtualFile virtualFile;
  private final EditorKind kind;
  private final Disposable disposable = Disposer.newDisposable("EditorImpl");
  private final EditorState state = new EditorState();
  private final SettingsImpl settings = new SettingsImpl();
  private final CaretModelImpl caretModel = new CaretModelImpl(this);
  private final ScrollingModelImpl scrollingModel = new ScrollingModelImpl(this);
  private final Folding foldingModel = new Folding();
  private final EditorMarkupModelImpl markupModel;
  private final InlayModelImpl inlayModel = new InlayModelImpl(this);
  private final EditorComponentImpl contentComponent = new EditorComponentImpl(this);
  private final JScrollPane scrollPane = new JScrollPane(contentComponent);
  private final JPanel component = new JPanel(new BorderLayout());
  private final Gutter gutter = new Gutter();
  private final PropertyChangeSupport propertyChanges = new PropertyChangeSupport(this);
  private final List<EditorPopupHandler> popupHandlers = new CopyOnWriteArrayList<>();
  private final List<HighlighterListener> highlighterListeners = new CopyOnWriteArrayList<>();
  private EditorHighlighter highlighter = new LexerEditorHighlighter();
  private JComponent headerComponent;
  private JComponent permanentHeaderComponent;

  public EditorImpl(Document document, Project project, VirtualFile virtualFile, boolean isViewer, EditorKind kind) {
    this.document = document;
    this.project = project;
    this.virtualFile = virtualFile;
    this.kind = kind;
    this.markupModel = new EditorMarkupModelImpl(document);
    state.setViewer(isViewer);
    component.add(scrollPane, BorderLayout.CENTER);
    highlighter.setText(document.getCharsSequence());
    document.addDocumentListener(caretModel, disposable);
    document.addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(DocumentEvent e) {
        highlighter.setText(document.getCharsSequence());
        for (HighlighterListener listener : highlighterListeners) listener.highlighterChanged(e.getOffset(), e.getOffset() + e.getNewLength());
      }
    }, disposable);
  }

  /** Told which fragment of the text the highlighter coloured anew. */
  @FunctionalInterface
  public interface HighlighterListener {
    void highlighterChanged(int startOffset, int endOffset);
  }

  public Disposable getDisposable() { return disposable; }

  public EditorState getState() { return state; }

  public List<EditorPopupHandler> getPopupHandlers() { return new ArrayList<>(popupHandlers); }

  /** Types text at each caret, over its selection, and moves the caret behind it. */
  public void type(String text) {
    if (isViewer()) return;
    caretModel.runForEachCaret(caret -> {
      int start = caret.getSelectionStart() != caret.getSelectionEnd() ? caret.getSelectionStart() : caret.getOffset();
      int end = caret.getSelectionStart() != caret.getSelectionEnd() ? caret.getSelectionEnd() : caret.getOffset();
      document.replaceString(start, end, text);
      caret.setSelection(start + text.length(), start + text.length());
      caret.moveToOffset(start + text.length());
    });
  }

  /** Painting is not done here, so there is nothing to suppress. */
  public void suppressPainting(boolean suppress) { }

  public void addHighlighterListener(HighlighterListener listener, Disposable parentDisposable) {
    highlighterListeners.add(listener);
    Disposer.register(parentDisposable, () -> highlighterListeners.remove(listener));
  }

  @Override
  public Document getDocument() { return document; }

  @Override
  public Project getProject() { return project; }

  @Override
  public VirtualFile getVirtualFile() { return virtualFile; }

  @Override
  public EditorKind getEditorKind() { return kind; }

  @Override
  public boolean isDisposed() { return Disposer.isDisposed(disposable); }

  @Override
  public boolean isViewer() { return state.isViewer(); }

  @Override
  public void setViewer(boolean isViewer) { state.setViewer(isViewer); }

  @Override
  public boolean isOneLineMode() { return state.isOneLineMode(); }

  @Override
  public void setOneLineMode(boolean isOneLineMode) { state.setOneLineMode(isOneLineMode); }

  @Override
  public String getContextMenuGroupId() { return state.getContextMenuGroupId(); }

  @Override
  public void setContextMenuGroupId(String groupId) { state.setContextMenuGroupId(groupId); }

  @Override
  public CaretModelImpl getCaretModel() { return caretModel; }

  @Override
  public SelectionModel getSelectionModel() { return selectionModel; }

  @Override
  public ScrollingModelImpl getScrollingModel() { return scrollingModel; }

  @Override
  public FoldingModelEx getFoldingModel() { return foldingModel; }

  @Override
  public EditorMarkupModelImpl getMarkupModel() { return markupModel; }

  @Override
  public InlayModelImpl getInlayModel() { return inlayModel; }

  @Override
  public SettingsImpl getSettings() { return settings; }

  /**
   * Every editor returns the global scheme, unlike the platform's EditorImpl, which keeps a scheme
   * of its own that can be set per editor and falls back to the global one.
   */
  @Override
  public EditorColorsScheme getColorsScheme() { return EditorColorsManager.getInstance().getGlobalScheme(); }

  @Override
  public EditorGutter getGutter() { return gutter; }

  @Override
  public EditorGutterComponentEx getGutterComponentEx() { return gutter; }

  @Override
  public JComponent getComponent() { return component; }

  @Override
  public EditorComponentImpl getContentComponent() { return contentComponent; }

  @Override
  public JScrollPane getScrollPane() { return scrollPane; }

  @Override
  public JComponent getHeaderComponent() { return headerComponent; }

  public void setHeaderComponent(JComponent header) {
    JComponent old = headerComponent;
    headerComponent = header;
    propertyChanges.firePropertyChange("headerComponent", old, header);
  }

  @Override
  public JComponent getPermanentHeaderComponent() { return permanentHeaderComponent; }

  public void setPermanentHeaderComponent(JComponent header) { permanentHeaderComponent = header; }

  @Override
  public EditorHighlighter getHighlighter() { return highlighter; }

  @Override
  public void setHighlighter(EditorHighlighter highlighter) {
    EditorHighlighter old = this.highlighter;
    this.highlighter = highlighter;
    highlighter.setText(document.getCharsSequence());
    propertyChanges.firePropertyChange(PROP_HIGHLIGHTER, old, highlighter);
  }

  @Override
  public void installPopupHandler(EditorPopupHandler popupHandler) { popupHandlers.add(popupHandler); }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener, Disposable parentDisposable) {
    propertyChanges.addPropertyChangeListener(listener);
    Disposer.register(parentDisposable, () -> propertyChanges.removePropertyChangeListener(listener));
  }

  @Override
  public int getLineHeight() { return LINE_HEIGHT; }

  /**
   * This only divides by the fixed sizes; the platform's EditorImpl also takes folding, soft wraps
   * and inlays into account when it maps a point.
   */
  @Override
  public LogicalPosition xyToLogicalPosition(Point p) { return new LogicalPosition(Math.max(0, p.y / LINE_HEIGHT), Math.max(0, p.x / COLUMN_WIDTH)); }

  @Override
  public LogicalPosition offsetToLogicalPosition(int offset) {
    int clamped = Math.max(0, Math.min(offset, document.getTextLength()));
    int line = document.getLineNumber(clamped);
    return new LogicalPosition(line, clamped - document.getLineStartOffset(line));
  }

  @Override
  public int logicalPositionToOffset(LogicalPosition pos) {
    if (pos.line >= document.getLineCount()) return document.getTextLength();
    int start = document.getLineStartOffset(pos.line);
    return Math.min(start + pos.column, document.getLineEndOffset(pos.line));
  }

  @Override
  public VisualPosition offsetToVisualPosition(int offset) { return logicalToVisualPosition(offsetToLogicalPosition(offset)); }

  @Override
  public int visualPositionToOffset(VisualPosition pos) { return logicalPositionToOffset(visualToLogicalPosition(pos)); }

  /**
   * Visual and logical positions are the same here because folding and soft wraps are ignored; in
   * the platform's EditorImpl, a collapsed fold region or a soft wrap makes them differ.
   */
  @Override
  public VisualPosition logicalToVisualPosition(LogicalPosition pos) { return new VisualPosition(pos.line, pos.column, pos.leansForward); }

  @Override
  public LogicalPosition visualToLogicalPosition(VisualPosition pos) { return new LogicalPosition(pos.line, pos.column, pos.leansForward); }

  @Override
  public String toString() { return "EditorImpl[" + (virtualFile != null ? virtualFile.getPath() : kind) + "]"; }

  private final SelectionModel selectionModel = new SelectionModel() {
    @Override
    public int getSelectionStart() { return caretModel.getPrimaryCaret().getSelectionStart(); }

    @Override
    public int getSelectionEnd() { return caretModel.getPrimaryCaret().getSelectionEnd(); }

    @Override
    public void setSelection(int startOffset, int endOffset) { caretModel.getPrimaryCaret().setSelection(startOffset, endOffset); }

    @Override
    public void addSelectionListener(SelectionListener listener, Disposable parentDisposable) {
      caretModel.selectionListeners.add(listener);
      Disposer.register(parentDisposable, () -> caretModel.selectionListeners.remove(listener));
    }
  };

  /** Fold regions of this editor; a batch ends with one processing-end event. */
  private final class Folding implements FoldingModelEx {
    private final List<Region> regions = new CopyOnWriteArrayList<>();
    private final List<FoldingListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public FoldRegion addFoldRegion(int startOffset, int endOffset, String placeholderText) {
      return fits(startOffset, endOffset) ? add(new Region(startOffset, endOffset, placeholderText)) : null;
    }

    @Override
    public CustomFoldRegion addCustomLinesFolding(int startLine, int endLine, CustomFoldRegionRenderer renderer) {
      if (startLine > endLine || endLine >= document.getLineCount()) return null;
      int start = document.getLineStartOffset(startLine);
      int end = document.getLineEndOffset(endLine);
      return fits(start, end) ? add(new CustomRegion(start, end, renderer)) : null;
    }

    private boolean fits(int startOffset, int endOffset) {
      if (startOffset >= endOffset || endOffset > document.getTextLength()) return false;
      for (Region r : regions) {
        boolean nested = r.getStartOffset() <= startOffset && endOffset <= r.getEndOffset() || startOffset <= r.getStartOffset() && r.getEndOffset() <= endOffset;
        boolean disjoint = endOffset <= r.getStartOffset() || r.getEndOffset() <= startOffset;
        if (!nested && !disjoint || r.getStartOffset() == startOffset && r.getEndOffset() == endOffset) return false;
      }
      return true;
    }

    private <R extends Region> R add(R region) {
      regions.add(region);
      return region;
    }

    @Override
    public FoldRegion[] getRegionsOverlappingWith(int startOffset, int endOffset) {
      return regions.stream().filter(r -> r.isValid() && r.getStartOffset() < endOffset && r.getEndOffset() > startOffset).toArray(FoldRegion[]::new);
    }

    @Override
    public void runBatchFoldingOperation(Runnable operation) {
      try {
        operation.run();
      }
      finally {
        for (FoldingListener listener : listeners) listener.onFoldProcessingEnd();
      }
    }

    @Override
    public void addListener(FoldingListener listener, Disposable parentDisposable) {
      listeners.add(listener);
      Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    /** A region drawn by its renderer instead of a placeholder. */
    private final class CustomRegion extends Region implements CustomFoldRegion {
      private final CustomFoldRegionRenderer renderer;

      CustomRegion(int start, int end, CustomFoldRegionRenderer renderer) {
        super(start, end, "");
        this.renderer = renderer;
      }

      @Override
      public CustomFoldRegionRenderer getRenderer() { return renderer; }

      @Override
      public GutterIconRenderer getGutterIconRenderer() { return null; }
    }

    private class Region extends DocumentImpl.RangeMarkerImpl implements FoldRegion {
      private boolean expanded = true;
      private String placeholderText;

      Region(int start, int end, String placeholderText) {
        super((DocumentImpl)document, start, end, false, false);
        this.placeholderText = placeholderText;
      }

      @Override
      public boolean isExpanded() { return expanded; }

      @Override
      public void setExpanded(boolean expanded) {
        if (this.expanded == expanded) return;
        this.expanded = expanded;
        for (FoldingListener listener : listeners) listener.onFoldRegionStateChange(this);
      }

      @Override
      public String getPlaceholderText() { return placeholderText; }

      @Override
      public void setPlaceholderText(String placeholderText) {
        this.placeholderText = placeholderText;
        for (FoldingListener listener : listeners) listener.onFoldRegionStateChange(this);
      }

      @Override
      public void dispose() {
        if (regions.remove(this)) {
          for (FoldingListener listener : listeners) listener.beforeFoldRegionRemoved(this);
        }
        super.dispose();
      }
    }
  }

  /** The gutter; its annotation providers and converters are set by the code that owns them. */
  private final class Gutter extends EditorGutterComponentEx {
    @Override
    public EditorImpl getEditor() { return EditorImpl.this; }

    private final List<TextAnnotationGutterProvider> annotations = new CopyOnWriteArrayList<>();
    private final java.util.Map<TextAnnotationGutterProvider, EditorGutterAction> actions = new java.util.concurrent.ConcurrentHashMap<>();
    private final List<EditorGutterListener> listeners = new CopyOnWriteArrayList<>();
    private LineNumberConverter primaryConverter = new LineNumberConverter() {
      @Override
      public Integer convert(Editor editor, int lineNumber) { return lineNumber + 1; }

      @Override
      public Integer getMaxLineNumber(Editor editor) { return editor.getDocument().getLineCount(); }
    };
    private LineNumberConverter additionalConverter;
    private boolean paintBackground = true;

    @Override
    public List<TextAnnotationGutterProvider> getTextAnnotations() { return new ArrayList<>(annotations); }

    @Override
    public EditorGutterAction getAction(TextAnnotationGutterProvider provider) { return actions.get(provider); }

    @Override
    public void addEditorGutterListener(EditorGutterListener listener, Disposable parentDisposable) {
      listeners.add(listener);
      Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    @Override
    public LineNumberConverter getPrimaryLineNumberConverter() { return primaryConverter; }

    @Override
    public LineNumberConverter getAdditionalLineNumberConverter() { return additionalConverter; }

    @Override
    public boolean isPaintBackground() { return paintBackground; }

    @Override
    public void setPaintBackground(boolean value) { paintBackground = value; }

    /**
     * These are fixed widths of four and two columns, whereas the platform's gutter computes these
     * areas from the widths of its line numbers and annotations.
     */
    @Override
    public int getLineMarkerAreaOffset() { return settings.isLineNumbersShown() ? 4 * COLUMN_WIDTH : 0; }

    @Override
    public int getLineMarkerFreePaintersAreaOffset() { return getLineMarkerAreaOffset() + 2 * COLUMN_WIDTH; }
  }
}
