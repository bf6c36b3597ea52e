// Stand-in for the IDE platform: file helpers.
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;

public final class FileUtil {
  private FileUtil() { }

  public static File createTempFile(String prefix, String suffix, boolean deleteOnExit) throws IOException {
    File file = File.createTempFile(prefix, suffix);
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }

  /** The name with every character that is not allowed in file names replaced by an underscore. */
  public static String sanitizeFileName(String name) { return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_"); }
}
