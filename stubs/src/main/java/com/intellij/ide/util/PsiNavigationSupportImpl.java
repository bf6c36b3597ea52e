// Stand-in for the IDE platform: the host's own navigation helpers.
package com.intellij.ide.util;

import com.intellij.openapi.diagnostic.Logger;
import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;

public class PsiNavigationSupportImpl extends PsiNavigationSupport {
  /** Opens the folder in the system's file manager; with no desktop it is only logged. */
  @Override
  public void openDirectoryInSystemFileManager(Path file) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
        Desktop.getDesktop().open(file.toFile());
        return;
      }
    }
    catch (IOException e) {
      Logger.getInstance(PsiNavigationSupportImpl.class).warn("Cannot open " + file, e);
      return;
    }
    Logger.getInstance(PsiNavigationSupportImpl.class).info("Open in file manager: " + file);
  }
}
