// Stand-in for the IDE platform: the plugins installed while the IDE runs, which it loads at its next start.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InstalledPluginsState {
  private static final InstalledPluginsState INSTANCE = new InstalledPluginsState();

  private final Set<PluginId> installed = ConcurrentHashMap.newKeySet();

  public static InstalledPluginsState getInstance() { return INSTANCE; }

  public boolean wasInstalled(PluginId id) { return installed.contains(id); }

  void onPluginInstall(IdeaPluginDescriptor descriptor) { installed.add(descriptor.getPluginId()); }
}
