// Stand-in for the IDE platform: a colour key shown, under a name, on a colour settings page, as a foreground or a background.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.ColorKey;

public final class ColorDescriptor {
  public enum Kind { BACKGROUND, FOREGROUND, BACKGROUND_WITH_TRANSPARENCY, FOREGROUND_WITH_TRANSPARENCY }

  private final String displayName;
  private final ColorKey key;
  private final Kind kind;

  public ColorDescriptor(String displayName, ColorKey key, Kind kind) {
    this.displayName = displayName;
    this.key = key;
    this.kind = kind;
  }

  public String getDisplayName() { return displayName; }

  public ColorKey getKey() { return key; }

  public Kind getKind() { return kind; }
}
