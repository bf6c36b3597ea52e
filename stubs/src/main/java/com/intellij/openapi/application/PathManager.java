// Stand-in for the IDE platform: where the host keeps its files; temporary files go to the system's temporary directory.
package com.intellij.openapi.application;

public final class PathManager {
  private PathManager() { }

  public static String getTempPath() { return System.getProperty("java.io.tmpdir"); }
}
