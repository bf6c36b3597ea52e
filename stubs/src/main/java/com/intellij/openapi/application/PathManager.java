// Stand-in for the IDE platform: where the IDE keeps its configuration, logs and temporary files; the ide.config.path, idea.log.path and ide.system.path properties move them (tests point them at temporary folders).
package com.intellij.openapi.application;

import java.nio.file.Path;

public final class PathManager {
  private PathManager() { }

  private static Path home() { return Path.of(System.getProperty("user.home"), ".config", "split-backend"); }

  public static Path getConfigDir() { return Path.of(System.getProperty("ide.config.path", home().toString())); }

  /** Where settings files are kept: the options folder of the configuration. */
  public static Path getOptionsDir() { return getConfigDir().resolve("options"); }

  public static String getLogPath() { return System.getProperty("idea.log.path", home().resolve("log").toString()); }

  private static String getSystemPath() { return System.getProperty("ide.system.path", home().resolve("system").toString()); }

  public static String getTempPath() { return Path.of(getSystemPath(), "tmp").toString(); }
}
