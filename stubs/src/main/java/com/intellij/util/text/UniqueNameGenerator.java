// Stand-in for the IDE platform: hands out names not given before, by appending a number.
package com.intellij.util.text;

import java.util.HashSet;
import java.util.Set;

public class UniqueNameGenerator {
  private final Set<String> existing = new HashSet<>();

  public String generateUniqueName(String name) {
    String candidate = name;
    for (int i = 2; existing.contains(candidate); i++) candidate = name + i;
    existing.add(candidate);
    return candidate;
  }
}
