// Stand-in for the IDE platform: what is known of a loaded plugin.
package com.intellij.openapi.extensions;

public interface PluginDescriptor {
  PluginId getPluginId();

  String getName();
}
