// Stand-in for the IDE platform: the name of a text style, with the key it falls back to.
package com.intellij.openapi.editor.colors;

import java.util.concurrent.ConcurrentHashMap;

public final class TextAttributesKey implements Comparable<TextAttributesKey> {
  private static final ConcurrentHashMap<String, TextAttributesKey> keys = new ConcurrentHashMap<>();
  private final String externalName;
  private final TextAttributesKey fallbackAttributeKey;

  private TextAttributesKey(String externalName, TextAttributesKey fallbackAttributeKey) {
    this.externalName = externalName;
    this.fallbackAttributeKey = fallbackAttributeKey;
  }

  public static TextAttributesKey createTextAttributesKey(String externalName) { return createTextAttributesKey(externalName, null); }

  public static TextAttributesKey createTextAttributesKey(String externalName, TextAttributesKey fallbackAttributeKey) {
    return keys.computeIfAbsent(externalName, name -> new TextAttributesKey(name, fallbackAttributeKey));
  }

  /** The key registered under this name, registered now if there was none. */
  public static TextAttributesKey find(String externalName) { return createTextAttributesKey(externalName); }

  public String getExternalName() { return externalName; }

  public TextAttributesKey getFallbackAttributeKey() { return fallbackAttributeKey; }

  @Override
  public int compareTo(TextAttributesKey other) { return externalName.compareTo(other.externalName); }

  @Override
  public String toString() { return externalName; }
}
