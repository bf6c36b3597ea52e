// Stand-in for the IDE platform: a piece of a usage's text with its style.
package com.intellij.usages;

import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.ui.SimpleTextAttributes;

public final class TextChunk {
  private final TextAttributes attributes;
  private final String text;

  public TextChunk(TextAttributes attributes, String text) {
    this.attributes = attributes;
    this.text = text;
  }

  public TextAttributes getAttributes() { return attributes; }

  public String getText() { return text; }

  /** The style as list text attributes, without the background. */
  public SimpleTextAttributes getSimpleAttributesIgnoreBackground() {
    return new SimpleTextAttributes(null, attributes.getForegroundColor(), null, attributes.getFontType());
  }

  @Override
  public String toString() { return text; }
}
