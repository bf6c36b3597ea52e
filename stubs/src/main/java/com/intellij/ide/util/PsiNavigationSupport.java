// Stand-in for the IDE platform: navigation helpers, an application service that a plugin may replace.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import java.nio.file.Path;

public abstract class PsiNavigationSupport {
  public static PsiNavigationSupport getInstance() { return ApplicationManager.getApplication().getService(PsiNavigationSupport.class); }

  public abstract void openDirectoryInSystemFileManager(Path file);
}
