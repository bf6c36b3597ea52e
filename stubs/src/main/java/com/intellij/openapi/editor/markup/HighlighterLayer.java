// Stand-in for the IDE platform: the stacking layers of highlighters.
package com.intellij.openapi.editor.markup;

public final class HighlighterLayer {
  public static final int SYNTAX = 1000;

  private HighlighterLayer() { }
}
