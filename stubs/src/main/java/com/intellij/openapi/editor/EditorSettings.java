// Stand-in for the IDE platform: the display settings of an editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;

public interface EditorSettings {
  enum LineNumerationType { ABSOLUTE, RELATIVE }

  int getAdditionalColumnsCount();

  void setAdditionalColumnsCount(int count);

  int getAdditionalLinesCount();

  void setAdditionalLinesCount(int count);

  int getRightMargin(Project project);

  int getLineCursorWidth();

  boolean isCaretRowShown();

  void setCaretRowShown(boolean value);

  boolean isFoldingOutlineShown();

  void setFoldingOutlineShown(boolean value);

  boolean isIndentGuidesShown();

  void setIndentGuidesShown(boolean value);

  boolean isLineMarkerAreaShown();

  void setLineMarkerAreaShown(boolean value);

  boolean isLineNumbersShown();

  void setLineNumbersShown(boolean value);

  boolean isUseSoftWraps();

  void setUseSoftWraps(boolean value);

  boolean isWhitespacesShown();

  void setWhitespacesShown(boolean value);

  boolean isShowingSpecialChars();

  void setShowingSpecialChars(boolean value);

  boolean isRightMarginShown();

  void setRightMarginShown(boolean value);

  boolean isAdditionalPageAtBottom();

  void setAdditionalPageAtBottom(boolean value);

  boolean isAllowSingleLogicalLineFolding();

  void setAllowSingleLogicalLineFolding(boolean value);

  boolean isVirtualSpace();

  boolean isWheelFontChangeEnabled();

  LineNumerationType getLineNumerationType();
}
