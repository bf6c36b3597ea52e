// Stand-in for the IDE platform: text helpers.
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class StringUtil {
  private StringUtil() { }

  /** The non-empty pieces of the text between separators; each piece keeps the separator that ends it unless excluded. */
  public static List<String> split(String text, String separator, boolean excludeSeparator) {
    List<String> result = new ArrayList<>();
    int start = 0;
    while (start < text.length()) {
      int index = text.indexOf(separator, start);
      int end = index < 0 ? text.length() : index;
      int pieceEnd = index < 0 || excludeSeparator ? end : end + separator.length();
      if (pieceEnd > start) result.add(text.substring(start, pieceEnd));
      start = index < 0 ? text.length() : end + separator.length();
    }
    return result;
  }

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
