// Stand-in for the IDE platform: the highlighter of a unified diff editor, made of the two sides' highlighting.
package com.intellij.diff.tools.fragmented;

import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;

public class UnifiedEditorHighlighter extends LexerEditorHighlighter { }
