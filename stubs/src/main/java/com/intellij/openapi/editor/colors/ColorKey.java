// Stand-in for the IDE platform: the name of a colour in a colour scheme.
package com.intellij.openapi.editor.colors;

import java.util.concurrent.ConcurrentHashMap;

public final class ColorKey implements Comparable<ColorKey> {
  private static final ConcurrentHashMap<String, ColorKey> keys = new ConcurrentHashMap<>();
  private final String externalName;

  private ColorKey(String externalName) { this.externalName = externalName; }

  public static ColorKey createColorKey(String externalName) { return keys.computeIfAbsent(externalName, ColorKey::new); }

  public String getExternalName() { return externalName; }

  @Override
  public int compareTo(ColorKey other) { return externalName.compareTo(other.externalName); }

  @Override
  public String toString() { return externalName; }
}
