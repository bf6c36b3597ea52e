// Stand-in for the IDE platform: the installed plugins and how the IDE was started.
package com.intellij.ide.plugins;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.extensions.PluginId;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class PluginManagerCore {
  private static volatile Map<PluginId, IdeaPluginDescriptorImpl> loaded;
  private static final Set<PluginId> disabled = ConcurrentHashMap.newKeySet();

  private PluginManagerCore() { }

  /** The plugins the IDE loaded: the archives in the plugins folder of the configuration when first asked. */
  private static Map<PluginId, IdeaPluginDescriptorImpl> loaded() {
    if (loaded == null) {
      synchronized (PluginManagerCore.class) {
        if (loaded == null) {
          Map<PluginId, IdeaPluginDescriptorImpl> found = new ConcurrentHashMap<>();
          Path dir = PathManager.getConfigDir().resolve("plugins");
          if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
              files.filter(f -> f.getFileName().toString().endsWith(".zip")).forEach(f -> {
                PluginId id = PluginId.getId(f.getFileName().toString().replaceFirst("\\.zip$", ""));
                found.put(id, new IdeaPluginDescriptorImpl(id, f));
              });
            }
            catch (IOException e) {
              throw new java.io.UncheckedIOException(e);
            }
          }
          loaded = found;
        }
      }
    }
    return loaded;
  }

  public static IdeaPluginDescriptorImpl findPlugin(PluginId id) { return loaded().get(id); }

  public static IdeaPluginDescriptor getPlugin(PluginId id) { return findPlugin(id); }

  public static boolean isPluginInstalled(PluginId id) { return loaded().containsKey(id); }

  /** Disables the plugin from the next start; false when it already was. */
  public static boolean disablePlugin(PluginId id) { return disabled.add(id); }

  /** Whether the IDE runs from its source tree (a development build), as the idea.is.running.from.sources property says. */
  public static boolean isRunningFromSources() { return Boolean.getBoolean("idea.is.running.from.sources"); }
}
