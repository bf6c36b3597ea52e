// Stand-in for the IDE platform: decides what a typed character does to an open lookup.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.util.Key;

public abstract class CharFilter {
  /** Set on a lookup whose own filters replace the default ones. */
  public static final Key<Boolean> CUSTOM_DEFAULT_CHAR_FILTERS = Key.create("CUSTOM_DEFAULT_CHAR_FILTERS");
}
