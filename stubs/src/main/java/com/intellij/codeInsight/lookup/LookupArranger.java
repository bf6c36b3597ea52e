// Stand-in for the IDE platform: orders the items of a lookup and keeps the prefix matcher of each.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.PrefixMatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LookupArranger {
  private final Map<LookupElement, PrefixMatcher> matchers = new ConcurrentHashMap<>();

  public void addElement(LookupElement element, PrefixMatcher matcher) { matchers.put(element, matcher); }

  public PrefixMatcher itemMatcher(LookupElement item) { return matchers.get(item); }
}
