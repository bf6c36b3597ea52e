// Stand-in for the IDE platform: a plugin by its id and the archive it comes in.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import java.nio.file.Path;

public final class IdeaPluginDescriptorImpl implements IdeaPluginDescriptor {
  private final PluginId id;
  private final Path path;

  public IdeaPluginDescriptorImpl(PluginId id, Path path) {
    this.id = id;
    this.path = path;
  }

  @Override
  public PluginId getPluginId() { return id; }

  @Override
  public String getName() { return id.getIdString(); }

  public Path getPluginPath() { return path; }
}
