// Stand-in for the IDE platform: matches a typed prefix against names by their start or by the starts of their words ("gPN" matches "getPathName").
package com.intellij.codeInsight.completion.impl;

import com.intellij.codeInsight.completion.PrefixMatcher;

public class CamelHumpMatcher extends PrefixMatcher {
  private final boolean caseSensitive;

  public CamelHumpMatcher(String prefix, boolean caseSensitive) {
    super(prefix);
    this.caseSensitive = caseSensitive;
  }

  @Override
  public boolean prefixMatches(String name) {
    if (caseSensitive ? name.startsWith(myPrefix) : name.regionMatches(true, 0, myPrefix, 0, myPrefix.length())) return true;
    return matchesHumps(name, 0, 0);
  }

  /** Each prefix character continues the current word or starts a later one. */
  private boolean matchesHumps(String name, int p, int n) {
    if (p == myPrefix.length()) return true;
    if (n >= name.length()) return false;
    char c = myPrefix.charAt(p);
    if (same(c, name.charAt(n)) && matchesHumps(name, p + 1, n + 1)) return true;
    for (int i = n + 1; i < name.length(); i++) {
      if (isWordStart(name, i) && same(c, name.charAt(i)) && matchesHumps(name, p + 1, i + 1)) return true;
    }
    return false;
  }

  private boolean same(char a, char b) { return caseSensitive ? a == b : Character.toLowerCase(a) == Character.toLowerCase(b); }

  private static boolean isWordStart(String name, int i) {
    char c = name.charAt(i);
    char prev = name.charAt(i - 1);
    return Character.isUpperCase(c) || !Character.isLetterOrDigit(prev) && Character.isLetterOrDigit(c);
  }

  @Override
  public String toString() { return myPrefix; }
}
