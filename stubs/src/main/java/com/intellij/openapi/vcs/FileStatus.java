// Stand-in for the IDE platform: the version control status of a file, with its colour.
package com.intellij.openapi.vcs;

import java.awt.Color;

public final class FileStatus {
  public static final FileStatus NOT_CHANGED = new FileStatus("NOT_CHANGED", null);
  public static final FileStatus MODIFIED = new FileStatus("MODIFIED", new Color(0x6897BB));

  private final String id;
  private final Color color;

  private FileStatus(String id, Color color) {
    this.id = id;
    this.color = color;
  }

  public String getId() { return id; }

  public Color getColor() { return color; }
}
