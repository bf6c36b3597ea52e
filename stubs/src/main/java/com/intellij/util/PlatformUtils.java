// Stand-in for the IDE platform: which IDE product runs; this host is none of the specialised ones.
package com.intellij.util;

public final class PlatformUtils {
  private PlatformUtils() { }

  private static String prefix() { return System.getProperty("idea.platform.prefix", "idea"); }

  public static boolean isRider() { return "Rider".equals(prefix()); }

  public static boolean isCLion() { return "CLion".equals(prefix()); }

  public static boolean isAppCode() { return "AppCode".equals(prefix()); }
}
