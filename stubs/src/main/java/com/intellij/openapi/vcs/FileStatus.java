// Stand-in for the IDE platform: the version control status of a file, with its colour.
package com.intellij.openapi.vcs;

import java.awt.Color;

public final class FileStatus {
  public static final FileStatus NOT_CHANGED = new FileStatus(null);

  private final Color color;

  private FileStatus(Color color) { this.color = color; }

  public Color getColor() { return color; }
}
