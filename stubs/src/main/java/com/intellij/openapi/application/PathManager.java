// Stand-in for the IDE platform: where the host keeps its files: configuration and logs (the ide.config.path and idea.log.path properties move them; tests point them at temporary folders); temporary files go to the system's temporary directory.
package com.intellij.openapi.application;

import java.nio.file.Path;

public final class PathManager {
  private PathManager() { }

  private static Path home() { return Path.of(System.getProperty("user.home"), ".config", "split-backend"); }

  public static Path getConfigDir() { return Path.of(System.getProperty("ide.config.path", home().toString())); }

  /** Where settings files are kept: the options folder of the configuration. */
  public static Path getOptionsDir() { return getConfigDir().resolve("options"); }

  public static String getLogPath() { return System.getProperty("idea.log.path", home().resolve("log").toString()); }

  public static String getTempPath() { return System.getProperty("java.io.tmpdir"); }
}
