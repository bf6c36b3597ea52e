// Stand-in for the IDE platform: a line marker drawn as a coloured bar.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public class DefaultLineMarkerRenderer implements LineMarkerRendererEx {
  private final TextAttributesKey attributesKey;
  private final int thickness;
  private final int depth;
  private final Position position;

  public DefaultLineMarkerRenderer(TextAttributesKey attributesKey, int thickness, int depth, Position position) {
    this.attributesKey = attributesKey;
    this.thickness = thickness;
    this.depth = depth;
    this.position = position;
  }

  public TextAttributesKey getAttributesKey() { return attributesKey; }

  public int getThickness() { return thickness; }

  public int getDepth() { return depth; }

  @Override
  public Position getPosition() { return position; }
}
