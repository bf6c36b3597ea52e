// Stand-in for the IDE platform: the searchable options, by the word they are found by, built from the registered settings pages.
package com.intellij.ide.ui.search;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ex.ConfigurableExtensionPointUtil;
import com.intellij.openapi.options.ex.ConfigurableWrapper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SearchableOptionsRegistrarImpl extends SearchableOptionsRegistrar {
  private final Map<String, List<OptionDescription>> storage = new LinkedHashMap<>();
  private boolean initialized;

  /** Indexes, once, each word of the registered settings pages' names as an option leading to its page. */
  public synchronized void initialize() {
    if (initialized) return;
    initialized = true;
    for (Configurable page : ConfigurableExtensionPointUtil.getConfigurables(null, true)) {
      ConfigurableWrapper wrapper = (ConfigurableWrapper)page;
      String name = wrapper.getDisplayName();
      if (name == null) continue;
      for (String word : name.toLowerCase(Locale.ROOT).split("\\W+")) {
        // Only page names are indexed here; the platform also indexes the options inside each
        // page.
        if (!word.isEmpty()) addOption(word, new OptionDescription(word, wrapper.getId(), name, name, wrapper.getExtensionPoint().getGroupId()));
      }
    }
  }

  private void addOption(String groupName, OptionDescription option) {
    storage.computeIfAbsent(groupName, k -> new ArrayList<>()).add(option);
  }

  public synchronized Map<String, List<OptionDescription>> getStorage() { return new LinkedHashMap<>(storage); }
}
