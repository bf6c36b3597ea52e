// Stand-in for the IDE platform: the plugin repository, here a folder of plugin archives named by plugin id (the ide.plugins.repository property); without one it has no plugins.
package com.intellij.ide.plugins.marketplace;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.BuildNumber;
import java.nio.file.Files;
import java.nio.file.Path;

public final class MarketplaceRequests {
  private static final MarketplaceRequests INSTANCE = new MarketplaceRequests();

  public static MarketplaceRequests getInstance() { return INSTANCE; }

  /** The plugin's latest version for this build, or null when the repository has none. */
  public IdeaPluginDescriptor getLastCompatiblePluginUpdate(PluginId id, BuildNumber build, ProgressIndicator indicator) {
    String repository = System.getProperty("ide.plugins.repository");
    if (repository == null) return null;
    Path archive = Path.of(repository, id.getIdString() + ".zip");
    return Files.isRegularFile(archive) ? new IdeaPluginDescriptorImpl(id, archive) : null;
  }
}
