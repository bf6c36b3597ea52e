// Stand-in for the IDE platform: the part of a headless editor that analysis treats as visible.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ProperTextRange;

public final class VisibleHighlightingPassFactory {
  private static final Key<ProperTextRange> HEADLESS_VISIBLE_AREA = Key.create("HEADLESS_VISIBLE_AREA");

  private VisibleHighlightingPassFactory() { }

  public static void setVisibleRangeForHeadlessMode(Editor editor, ProperTextRange range) {
    editor.putUserData(HEADLESS_VISIBLE_AREA, range);
  }
}
