// Stand-in for the IDE platform: a foldable range of an editor.
package com.intellij.openapi.editor;

public interface FoldRegion extends RangeMarker {
  boolean isExpanded();

  void setExpanded(boolean expanded);

  String getPlaceholderText();

  void setPlaceholderText(String placeholderText);
}
