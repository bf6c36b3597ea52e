// Stand-in for the IDE platform: tells its listeners about plugins being installed and uninstalled.
package com.intellij.ide.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PluginStateManager {
  private static final List<PluginStateListener> listeners = new CopyOnWriteArrayList<>();

  private PluginStateManager() { }

  public static void addStateListener(PluginStateListener listener) { listeners.add(listener); }

  public static void removeStateListener(PluginStateListener listener) { listeners.remove(listener); }

  public static void fireState(IdeaPluginDescriptor descriptor, boolean install) {
    for (PluginStateListener listener : listeners) {
      if (install) listener.install(descriptor);
      else listener.uninstall(descriptor);
    }
  }
}
