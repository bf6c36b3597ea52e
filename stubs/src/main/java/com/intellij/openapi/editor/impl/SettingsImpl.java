// Stand-in for the IDE platform: editor settings kept in an observable state.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.project.Project;

public class SettingsImpl implements EditorSettings {
  private final EditorSettingsState state = new EditorSettingsState();

  public EditorSettingsState getState() { return state; }

  @Override
  public int getAdditionalColumnsCount() { return state.getAdditionalColumnsCount(); }

  @Override
  public void setAdditionalColumnsCount(int value) { state.setAdditionalColumnsCount(value); }

  @Override
  public int getAdditionalLinesCount() { return state.getAdditionalLinesCount(); }

  @Override
  public void setAdditionalLinesCount(int value) { state.setAdditionalLinesCount(value); }

  @Override
  public int getLineCursorWidth() { return state.getLineCursorWidth(); }

  @Override
  public boolean isCaretRowShown() { return state.isCaretRowShown(); }

  @Override
  public void setCaretRowShown(boolean value) { state.setCaretRowShown(value); }

  @Override
  public boolean isFoldingOutlineShown() { return state.isFoldingOutlineShown(); }

  @Override
  public void setFoldingOutlineShown(boolean value) { state.setFoldingOutlineShown(value); }

  @Override
  public boolean isIndentGuidesShown() { return state.isIndentGuidesShown(); }

  @Override
  public void setIndentGuidesShown(boolean value) { state.setIndentGuidesShown(value); }

  @Override
  public boolean isLineMarkerAreaShown() { return state.isLineMarkerAreaShown(); }

  @Override
  public void setLineMarkerAreaShown(boolean value) { state.setLineMarkerAreaShown(value); }

  @Override
  public boolean isLineNumbersShown() { return state.isLineNumbersShown(); }

  @Override
  public void setLineNumbersShown(boolean value) { state.setLineNumbersShown(value); }

  @Override
  public boolean isUseSoftWraps() { return state.isUseSoftWraps(); }

  @Override
  public void setUseSoftWraps(boolean value) { state.setUseSoftWraps(value); }

  @Override
  public boolean isWhitespacesShown() { return state.isWhitespacesShown(); }

  @Override
  public void setWhitespacesShown(boolean value) { state.setWhitespacesShown(value); }

  @Override
  public boolean isShowingSpecialChars() { return state.isShowingSpecialChars(); }

  @Override
  public void setShowingSpecialChars(boolean value) { state.setShowingSpecialChars(value); }

  @Override
  public boolean isRightMarginShown() { return state.isRightMarginShown(); }

  @Override
  public void setRightMarginShown(boolean value) { state.setRightMarginShown(value); }

  @Override
  public boolean isAdditionalPageAtBottom() { return state.isAdditionalPageAtBottom(); }

  @Override
  public void setAdditionalPageAtBottom(boolean value) { state.setAdditionalPageAtBottom(value); }

  @Override
  public boolean isAllowSingleLogicalLineFolding() { return state.isAllowSingleLogicalLineFolding(); }

  @Override
  public void setAllowSingleLogicalLineFolding(boolean value) { state.setAllowSingleLogicalLineFolding(value); }

  @Override
  public boolean isVirtualSpace() { return state.isVirtualSpace(); }

  @Override
  public boolean isWheelFontChangeEnabled() { return state.isWheelFontChangeEnabled(); }

  /**
   * The project is ignored and the margin comes from the state alone. When no margin is set, the
   * platform falls back to the project's code style.
   */
  @Override
  public int getRightMargin(Project project) { return state.getRightMargin(); }

  @Override
  public LineNumerationType getLineNumerationType() { return state.getLineNumerationType(); }
}
