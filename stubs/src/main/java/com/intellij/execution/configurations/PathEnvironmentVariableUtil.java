// Stand-in for the IDE platform: looks executables up on PATH.
package com.intellij.execution.configurations;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PathEnvironmentVariableUtil {
  private PathEnvironmentVariableUtil() { }

  public static boolean isOnPath(String fileName) {
    String path = System.getenv("PATH");
    if (path == null) return false;
    for (String dir : path.split(File.pathSeparator)) {
      if (dir.isEmpty()) continue;
      Path candidate = Path.of(dir, fileName);
      if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) return true;
    }
    return false;
  }
}
