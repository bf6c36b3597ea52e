// Stand-in for the IDE platform: text helpers.
package com.intellij.openapi.util.text;

import java.util.Locale;

public final class StringUtil {
  private StringUtil() { }

  /** The size in bytes, kilobytes, megabytes or gigabytes, e.g. "1.5 MB". */
  public static String formatFileSize(long size) {
    String[] units = {"B", "kB", "MB", "GB", "TB"};
    double value = size;
    int unit = 0;
    while (value >= 1024 && unit < units.length - 1) {
      value /= 1024;
      unit++;
    }
    return unit == 0 ? size + " B" : String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
  }
}
