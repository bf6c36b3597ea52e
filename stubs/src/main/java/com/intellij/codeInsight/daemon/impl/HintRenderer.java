// Stand-in for the IDE platform: an inlay renderer that shows a short text hint.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.EditorCustomElementRenderer;

public class HintRenderer implements EditorCustomElementRenderer {
  private final String text;

  public HintRenderer(String text) { this.text = text; }

  public String getText() { return text; }
}
