// Stand-in for the IDE platform: the searchable options, by group name, as they were added (no option index is shipped here).
package com.intellij.ide.ui.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SearchableOptionsRegistrarImpl extends SearchableOptionsRegistrar {
  private final Map<String, List<OptionDescription>> storage = new LinkedHashMap<>();
  /** Loads the shipped option index; there is none here, so only added options are known. */
  public void initialize() { }

  public synchronized void addOption(String groupName, OptionDescription option) {
    storage.computeIfAbsent(groupName, k -> new ArrayList<>()).add(option);
  }

  public synchronized Map<String, List<OptionDescription>> getStorage() { return new LinkedHashMap<>(storage); }
}
