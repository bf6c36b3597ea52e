// Stand-in for the IDE platform: holds the one default colour scheme.
package com.intellij.openapi.editor.colors.impl;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.options.SchemeManager;
import java.util.List;

@Service
public final class EditorColorsManagerImpl extends EditorColorsManager {
  /**
   * One fixed scheme; the IDE loads several and can switch them.
   */
  private final AbstractColorsScheme globalScheme = new AbstractColorsScheme("Default", 13f) { };

  @Override
  public EditorColorsScheme getGlobalScheme() { return globalScheme; }

  public SchemeManager<EditorColorsScheme> getSchemeManager() { return () -> List.of(globalScheme); }
}
