// Stand-in for the IDE platform: tells a file's type from its name: plain text, or binary for the usual binary extensions.
package com.intellij.openapi.fileTypes;

import java.util.Locale;
import java.util.Set;

public final class FileTypeManager {
  private static final FileTypeManager instance = new FileTypeManager();
  private static final Set<String> BINARY_EXTENSIONS = Set.of("class", "jar", "zip", "gz", "png", "jpg", "jpeg", "gif", "ico", "pdf", "exe", "dll", "so", "dylib", "bin");

  public static final FileType PLAIN_TEXT = new Type("PLAIN_TEXT", "txt", false);
  public static final FileType BINARY = new Type("UNKNOWN", "", true);

  private FileTypeManager() { }

  public static FileTypeManager getInstance() { return instance; }

  public FileType getFileTypeByFileName(String fileName) {
    int dot = fileName.lastIndexOf('.');
    String extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    // Unlisted extensions give plain text here; the platform gives its binary unknown type.
    return BINARY_EXTENSIONS.contains(extension) ? BINARY : PLAIN_TEXT;
  }

  private record Type(String getName, String getDefaultExtension, boolean isBinary) implements FileType { }
}
