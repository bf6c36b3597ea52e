// Stand-in for the IDE platform: the colour schemes and the one in use.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.impl.EditorColorsManagerImpl;

public abstract class EditorColorsManager {
  public static EditorColorsManager getInstance() { return ApplicationManager.getApplication().getService(EditorColorsManagerImpl.class); }

  public abstract EditorColorsScheme getGlobalScheme();
}
