// Stand-in for the IDE platform: a custom element shown inside or between lines of an editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.ex.RangeMarkerEx;

public interface Inlay<T> extends RangeMarkerEx, Disposable {
  enum Placement { INLINE, ABOVE_LINE, BELOW_LINE, AFTER_LINE_END }

  Editor getEditor();

  T getRenderer();

  Placement getPlacement();

  InlayProperties getProperties();

  boolean isRelatedToPrecedingText();

  int getOffset();
}
