// Stand-in for the IDE platform: puts plugin archives into the plugins folder of the configuration, and takes them out.
package com.intellij.ide.plugins;

import com.intellij.openapi.application.PathManager;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class PluginInstaller {
  private PluginInstaller() { }

  static Path archive(IdeaPluginDescriptor descriptor) {
    return PathManager.getConfigDir().resolve("plugins").resolve(descriptor.getPluginId().getIdString() + ".zip");
  }

  /** The plugin loads at the next start. */
  public static void install(IdeaPluginDescriptor descriptor, Path archive) throws IOException {
    Path target = archive(descriptor);
    Files.createDirectories(target.getParent());
    Files.move(archive, target, StandardCopyOption.REPLACE_EXISTING);
    InstalledPluginsState.getInstance().onPluginInstall(descriptor);
    PluginStateManager.fireState(descriptor, true);
  }

  /** Removes the plugin's archive; the plugin stays loaded until the next start. */
  public static void prepareToUninstall(IdeaPluginDescriptorImpl descriptor) throws IOException {
    Files.deleteIfExists(archive(descriptor));
    PluginStateManager.fireState(descriptor, false);
  }
}
