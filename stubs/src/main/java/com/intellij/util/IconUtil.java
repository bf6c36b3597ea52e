// Stand-in for the IDE platform: icons of files.
package com.intellij.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;

public final class IconUtil {
  private IconUtil() { }

  /** File types have no icons here, so every file shows the empty icon of the usual size. */
  public static Icon getIcon(VirtualFile file, int flags, Project project) { return EmptyIcon.ICON_16; }
}
