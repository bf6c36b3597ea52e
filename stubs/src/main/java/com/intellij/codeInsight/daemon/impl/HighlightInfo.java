// Stand-in for the IDE platform: one result of code analysis (a range, its message and its quick fixes), shown by a highlighter.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub's info carries no severity, so every info gets the same fixed layer. In the platform,
 * an info's severity decides its layer.
 */
public class HighlightInfo {
  private static final Key<HighlightInfo> INFO = Key.create("HighlightInfo");

  private final int startOffset;
  private final int endOffset;
  private final String description;
  private final String toolTip;
  private final TextAttributesKey forcedTextAttributesKey;
  private final boolean fromInjection;
  private final List<IntentionActionDescriptor> fixes = new ArrayList<>();
  private volatile RangeHighlighterEx highlighter;

  public HighlightInfo(int startOffset, int endOffset, String description, String toolTip, TextAttributesKey forcedTextAttributesKey, boolean fromInjection) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.description = description;
    this.toolTip = toolTip;
    this.forcedTextAttributesKey = forcedTextAttributesKey;
    this.fromInjection = fromInjection;
  }

  /** The info shown by a highlighter, if it shows one. */
  public static HighlightInfo fromRangeHighlighter(RangeHighlighter highlighter) {
    Object tooltip = highlighter.getErrorStripeTooltip();
    return tooltip instanceof HighlightInfo info ? info : highlighter.getUserData(INFO);
  }

  /** While shown, the range is the highlighter's, which follows edits. */
  public int getStartOffset() { RangeHighlighterEx h = highlighter; return h != null && h.isValid() ? h.getStartOffset() : startOffset; }

  public int getEndOffset() { RangeHighlighterEx h = highlighter; return h != null && h.isValid() ? h.getEndOffset() : endOffset; }

  /**
   * The fix range here always equals the info's own range. The platform keeps a separate fix
   * range, which can be wider.
   */
  public int getFixStartOffset() { return getStartOffset(); }

  public int getFixEndOffset() { return getEndOffset(); }

  public String getDescription() { return description; }

  public String getToolTip() { return toolTip; }

  public TextAttributesKey getForcedTextAttributesKey() { return forcedTextAttributesKey; }

  /** Drawn over syntax colouring. */
  public int getLayer() { return HighlighterLayer.SYNTAX + 1000; }

  public boolean isFromInjection() { return fromInjection; }

  public RangeHighlighterEx getHighlighter() { return highlighter; }

  void setHighlighter(RangeHighlighterEx highlighter) {
    this.highlighter = highlighter;
    highlighter.putUserData(INFO, this);
  }

  public void registerFix(IntentionAction action) { fixes.add(new IntentionActionDescriptor(action)); }

  public List<IntentionActionDescriptor> getFixes() { return fixes; }

  public String toStringCompact(boolean includeFixes, boolean includeOffsets) {
    StringBuilder s = new StringBuilder();
    if (includeOffsets) s.append('[').append(getStartOffset()).append(',').append(getEndOffset()).append("] ");
    s.append(description);
    if (includeFixes && !fixes.isEmpty()) {
      s.append(" fixes:");
      for (IntentionActionDescriptor fix : fixes) s.append(' ').append(fix.getAction().getText());
    }
    return s.toString();
  }

  @Override
  public String toString() { return toStringCompact(true, true); }

  public static final class IntentionActionDescriptor {
    private final IntentionAction action;

    public IntentionActionDescriptor(IntentionAction action) { this.action = action; }

    public IntentionAction getAction() { return action; }
  }
}
