// Stand-in for the IDE platform: the kind of a file, known by its name.
package com.intellij.openapi.fileTypes;

public interface FileType {
  String getName();

  String getDefaultExtension();

  boolean isBinary();
}
