// Stand-in for the IDE platform: facts about the operating system.
package com.intellij.openapi.util;

import java.util.Locale;

public class SystemInfoRt {
  public static final String OS_NAME = System.getProperty("os.name");
  public static final String OS_VERSION = System.getProperty("os.version").toLowerCase(Locale.ENGLISH);
  private static final String lower = OS_NAME.toLowerCase(Locale.ENGLISH);
  public static final boolean isWindows = lower.startsWith("windows");
  public static final boolean isMac = lower.startsWith("mac");
  public static final boolean isLinux = lower.startsWith("linux");
  public static final boolean isUnix = !isWindows;
}
