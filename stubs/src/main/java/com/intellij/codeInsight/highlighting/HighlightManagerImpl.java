// Stand-in for the IDE platform: highlights added to an editor by features such as highlight usages, each with the events that hide it.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.Collection;

@Service(Service.Level.PROJECT)
public final class HighlightManagerImpl {
  private static final Key<Integer> HIDE_FLAGS = Key.create("HIGHLIGHT_HIDE_FLAGS");

  public HighlightManagerImpl(Project project) { }

  public static HighlightManagerImpl getInstance(Project project) { return project.getService(HighlightManagerImpl.class); }

  /** Adds a highlight over the range, on top of other highlights; flags are the hint hide flags that remove it. */
  public void addOccurrenceHighlight(Editor editor, int start, int end, TextAttributesKey attributesKey, int flags,
                                     Collection<? super RangeHighlighter> outHighlighters) {
    // The flags are on the highlighter before the markup model's listeners hear of it.
    RangeHighlighter highlighter = ((MarkupModelEx)editor.getMarkupModel()).addRangeHighlighterAndChangeAttributes(
      attributesKey, start, end, HighlighterLayer.SYNTAX + 2000, HighlighterTargetArea.EXACT_RANGE, false, h -> h.putUserData(HIDE_FLAGS, flags));
    if (outHighlighters != null) outHighlighters.add(highlighter);
  }

  /** The hide flags of a highlight added here; null for other highlighters. */
  public static Integer getHideFlags(RangeHighlighter highlighter) { return highlighter.getUserData(HIDE_FLAGS); }
}
