// Stand-in for the IDE platform: makes navigation requests.
package com.intellij.platform.backend.navigation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;

public class NavigationRequests {
  private static final NavigationRequests INSTANCE = new NavigationRequests();

  public static NavigationRequests getInstance() { return INSTANCE; }

  /** A request to open the file at the offset (negative: wherever its editor is); null when the file is gone. */
  public NavigationRequest sourceNavigationRequest(Project project, VirtualFile file, int offset, TextRange elementRange) {
    return file.isValid() ? NavigationRequest.sourceRequest(file, offset) : null;
  }
}
