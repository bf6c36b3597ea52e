// Stand-in for the IDE platform: file name and temporary path helpers.
package com.intellij.openapi.util.io;

import java.io.File;
import java.util.UUID;

public final class FileUtilRt {
  private FileUtilRt() { }

  /** A path in the temporary directory that does not exist yet; nothing is created. */
  public static File generateRandomTemporaryPath(String prefix, String suffix) {
    return new File(System.getProperty("java.io.tmpdir"), prefix + UUID.randomUUID() + suffix);
  }

  public static String getExtension(String fileName) {
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }

  public static String getNameWithoutExtension(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }
}
