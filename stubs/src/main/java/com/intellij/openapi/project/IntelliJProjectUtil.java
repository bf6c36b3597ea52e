// Stand-in for the IDE platform: whether a project is the IDE's own source tree, known by its marker module file.
package com.intellij.openapi.project;

import java.nio.file.Files;
import java.nio.file.Path;

public final class IntelliJProjectUtil {
  private IntelliJProjectUtil() { }

  public static boolean isIntelliJPlatformProject(Project project) {
    String basePath = project.getBasePath();
    return basePath != null && Files.exists(Path.of(basePath, "intellij.idea.community.main.iml"));
  }
}
