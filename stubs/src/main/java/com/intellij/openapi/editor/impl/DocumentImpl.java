// Stand-in for the IDE platform: a document held in memory; edits move its range markers and go to its listeners.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.RangeMarkerEx;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class DocumentImpl extends UserDataHolderBase implements Document {
  private static final AtomicLong stamps = new AtomicLong();
  private final StringBuilder text;
  private final boolean forUseInNonAWTThread;
  private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<RangeMarkerImpl, Boolean> markers = Collections.synchronizedMap(new WeakHashMap<>());
  private volatile long modificationStamp = stamps.incrementAndGet();
  private boolean readOnly;
  private int[] lineStarts;

  public DocumentImpl(CharSequence text) { this(text, false); }

  /** A document made for use off the event dispatch thread is not write-thread only and skips the write guards. */
  public DocumentImpl(CharSequence text, boolean forUseInNonAWTThread) {
    // The text is taken as it is, unlike the platform's DocumentImpl, which by default rejects
    // text with '\r' line separators.
    this.text = new StringBuilder(text);
    this.forUseInNonAWTThread = forUseInNonAWTThread;
  }

  public boolean isWriteThreadOnly() { return !forUseInNonAWTThread; }

  @Override
  public synchronized String getText() { return text.toString(); }

  @Override
  public CharSequence getCharsSequence() { return getText(); }

  @Override
  public synchronized int getTextLength() { return text.length(); }

  /** Offsets where lines start; made anew after each change. */
  private synchronized int[] lineStarts() {
    if (lineStarts == null) {
      int count = 1;
      for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') count++;
      lineStarts = new int[count];
      for (int i = 0, line = 1; i < text.length(); i++) if (text.charAt(i) == '\n') lineStarts[line++] = i + 1;
    }
    return lineStarts;
  }

  @Override
  public int getLineCount() { return lineStarts().length; }

  @Override
  public int getLineNumber(int offset) {
    // An offset before the text gives -1 here, and an offset past its end gives the last line,
    // unlike the platform's DocumentImpl, which throws IndexOutOfBoundsException for an offset
    // outside 0 to the text length.
    int found = Arrays.binarySearch(lineStarts(), offset);
    return found >= 0 ? found : -found - 2;
  }

  @Override
  public int getLineStartOffset(int line) { return lineStarts()[line]; }

  @Override
  public synchronized int getLineEndOffset(int line) {
    int[] starts = lineStarts();
    return line + 1 < starts.length ? starts[line + 1] - 1 : text.length();
  }

  @Override
  public void insertString(int offset, CharSequence s) { replaceString(offset, offset, s); }

  @Override
  public void deleteString(int startOffset, int endOffset) { replaceString(startOffset, endOffset, ""); }

  @Override
  public void setText(CharSequence s) { replaceString(0, getTextLength(), s); }

  @Override
  public void replaceString(int startOffset, int endOffset, CharSequence s) {
    // The platform's DocumentImpl throws ReadOnlyModificationException here; this stub throws
    // IllegalStateException instead.
    if (readOnly) throw new IllegalStateException("The document is read-only: " + this);
    // Only the guard extensions are checked; the platform's DocumentImpl also requires a write
    // action for a write-thread-only document, which this stub never asserts.
    if (isWriteThreadOnly()) {
      for (DocumentWriteAccessGuard guard : DocumentWriteAccessGuard.EP_NAME.getExtensionList()) {
        DocumentWriteAccessGuard.Result result = guard.isWritable(this);
        if (!result.isSuccess()) throw new IllegalStateException(result.getFailureReason());
      }
    }
    DocumentEvent event;
    synchronized (this) {
      event = new DocumentEvent(this, startOffset, text.substring(startOffset, endOffset), s.toString(), modificationStamp);
    }
    for (DocumentListener listener : listeners) listener.beforeDocumentChange(event);
    synchronized (this) {
      text.replace(startOffset, endOffset, s.toString());
      lineStarts = null;
      modificationStamp = stamps.incrementAndGet();
    }
    List<RangeMarkerImpl> affected;
    synchronized (markers) { affected = new ArrayList<>(markers.keySet()); }
    for (RangeMarkerImpl marker : affected) marker.documentChanged(event);
    for (DocumentListener listener : listeners) listener.documentChanged(event);
  }

  @Override
  public long getModificationStamp() { return modificationStamp; }

  @Override
  public boolean isWritable() { return !readOnly; }

  @Override
  public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }

  @Override
  public RangeMarker createRangeMarker(int startOffset, int endOffset) { return new RangeMarkerImpl(this, startOffset, endOffset, false, false); }

  @Override
  public void addDocumentListener(DocumentListener listener) { listeners.add(listener); }

  @Override
  public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  @Override
  public void removeDocumentListener(DocumentListener listener) { listeners.remove(listener); }

  /** A range of a document; shifts with edits before it, stretches with edits inside it, dies when its text is replaced whole. */
  public static class RangeMarkerImpl extends UserDataHolderBase implements RangeMarkerEx {
    private static final AtomicLong ids = new AtomicLong();
    private final DocumentImpl document;
    private final long id = ids.incrementAndGet();
    private final boolean greedyToLeft;
    private final boolean greedyToRight;
    private int start;
    private int end;
    private boolean valid = true;

    public RangeMarkerImpl(DocumentImpl document, int start, int end, boolean greedyToLeft, boolean greedyToRight) {
      this.document = document;
      this.start = start;
      this.end = end;
      this.greedyToLeft = greedyToLeft;
      this.greedyToRight = greedyToRight;
      document.markers.put(this, Boolean.TRUE);
    }

    void documentChanged(DocumentEvent e) {
      int offset = e.getOffset();
      int oldEnd = offset + e.getOldFragment().length();
      int newLength = e.getNewFragment().length();
      int delta = newLength - e.getOldFragment().length();
      if (offset == oldEnd) {
        if (offset < start || offset == start && !greedyToLeft && !(start == end && greedyToRight)) { start += delta; end += delta; }
        else if (offset < end || offset == end && greedyToRight) end += delta;
      }
      else if (oldEnd <= start) { start += delta; end += delta; }
      else if (offset < end) {
        if (offset <= start && oldEnd >= end) { dispose(); return; }
        if (offset < start) start = offset + newLength;
        end = oldEnd > end ? offset : end + delta;
        start = Math.min(start, end);
      }
    }

    @Override
    public Document getDocument() { return document; }

    @Override
    public long getId() { return id; }

    @Override
    public int getStartOffset() { return start; }

    @Override
    public int getEndOffset() { return end; }

    @Override
    public boolean isValid() { return valid; }

    @Override
    public boolean isGreedyToLeft() { return greedyToLeft; }

    @Override
    public boolean isGreedyToRight() { return greedyToRight; }

    @Override
    public void dispose() {
      valid = false;
      document.markers.remove(this);
    }

    @Override
    public String toString() { return "RangeMarker" + (valid ? "" : "(invalid)") + "[" + start + "," + end + "]"; }
  }
}
