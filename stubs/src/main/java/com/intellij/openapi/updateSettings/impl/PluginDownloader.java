// Stand-in for the IDE platform: downloads a plugin from the repository and installs it.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.openapi.progress.ProgressIndicator;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class PluginDownloader {
  private final IdeaPluginDescriptor descriptor;
  private Path downloaded;

  private PluginDownloader(IdeaPluginDescriptor descriptor) { this.descriptor = descriptor; }

  public static PluginDownloader createDownloader(IdeaPluginDescriptor descriptor) { return new PluginDownloader(descriptor); }

  /** Fetches the plugin's archive; false when there is none. */
  public boolean prepareToInstall(ProgressIndicator indicator) throws IOException {
    // Unlike the platform, which downloads from the repository, this stub copies the descriptor's
    // local plugin file and ignores the indicator.
    Path source = descriptor instanceof IdeaPluginDescriptorImpl impl ? impl.getPluginPath() : null;
    if (source == null || !Files.isRegularFile(source)) return false;
    downloaded = Files.createTempFile("plugin-", ".zip");
    Files.copy(source, downloaded, StandardCopyOption.REPLACE_EXISTING);
    return true;
  }

  public void install() throws IOException {
    if (downloaded == null) throw new IOException("The plugin " + descriptor.getPluginId() + " was not downloaded");
    PluginInstaller.install(descriptor, downloaded);
  }
}
