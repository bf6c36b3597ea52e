// Stand-in for the IDE platform: an icon in the gutter for a highlighter.
package com.intellij.openapi.editor.markup;

public abstract class GutterIconRenderer {
  public GutterDraggableObject getDraggableObject() { return null; }
}
