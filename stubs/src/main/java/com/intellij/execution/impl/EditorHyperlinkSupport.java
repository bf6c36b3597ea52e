// Stand-in for the IDE platform: the hyperlinks of an editor, kept on its highlighters.
package com.intellij.execution.impl;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.util.Key;

public final class EditorHyperlinkSupport {
  private static final Key<HyperlinkInfo> HYPERLINK = Key.create("EditorHyperlinkSupport.hyperlink");
  private static final Key<EditorHyperlinkSupport> SUPPORT = Key.create("EditorHyperlinkSupport");

  private EditorHyperlinkSupport() { }

  public static synchronized EditorHyperlinkSupport get(Editor editor) {
    EditorHyperlinkSupport support = editor.getUserData(SUPPORT);
    if (support == null) {
      support = new EditorHyperlinkSupport();
      editor.putUserData(SUPPORT, support);
    }
    return support;
  }

  /** Null when the highlighter is no hyperlink. */
  public static HyperlinkInfo getHyperlinkInfo(RangeHighlighter highlighter) { return highlighter.getUserData(HYPERLINK); }

  public void createHyperlink(RangeHighlighter highlighter, HyperlinkInfo info) { highlighter.putUserData(HYPERLINK, info); }

  public static String getLineText(Document document, int lineNumber, boolean includeEol) {
    int end = document.getLineEndOffset(lineNumber);
    if (includeEol && end < document.getTextLength()) end++;
    return document.getText().substring(document.getLineStartOffset(lineNumber), end);
  }
}
