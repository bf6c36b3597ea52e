// Stand-in for the IDE platform: a colour scheme that keeps the styles and colours set on it, falling back along the keys.
package com.intellij.openapi.editor.colors.impl;

import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Color;
import java.util.Map;
import java.util.TreeMap;

/**
 * Both markers give null in getColor here, while the IDE resolves an inherited colour from the
 * parent scheme.
 */
public abstract class AbstractColorsScheme implements EditorColorsScheme {
  /** Stored for a key that takes its style from its fallback key. */
  public static final TextAttributes INHERITED_ATTRS_MARKER = new TextAttributes();
  /** Stored for a colour that comes from the parent scheme. */
  public static final Color INHERITED_COLOR_MARKER = new Color(0, true);
  /** Stored for a colour that is explicitly unset. */
  public static final Color NULL_COLOR_MARKER = new Color(0, true);

  private final String name;
  private final float editorFontSize;
  private final Map<String, TextAttributes> attributes = new TreeMap<>();
  private final Map<ColorKey, Color> colors = new TreeMap<>();

  protected AbstractColorsScheme(String name, float editorFontSize) {
    this.name = name;
    this.editorFontSize = editorFontSize;
  }

  @Override
  public String getName() { return name; }

  @Override
  public float getEditorFontSize2D() { return editorFontSize; }

  public void setAttributes(TextAttributesKey key, TextAttributes value) { attributes.put(key.getExternalName(), value); }

  @Override
  public TextAttributes getAttributes(TextAttributesKey key) {
    for (TextAttributesKey k = key; k != null; k = k.getFallbackAttributeKey()) {
      TextAttributes value = attributes.get(k.getExternalName());
      if (value != null && value != INHERITED_ATTRS_MARKER) return value;
    }
    return null;
  }

  public void setColor(ColorKey key, Color color) { colors.put(key, color); }

  @Override
  public Color getColor(ColorKey key) {
    Color color = colors.get(key);
    return color == INHERITED_COLOR_MARKER || color == NULL_COLOR_MARKER ? null : color;
  }

  public Map<String, TextAttributes> getDirectlyDefinedAttributes() { return attributes; }

  public Map<ColorKey, Color> getDirectlyDefinedColors() { return colors; }
}
