// Stand-in for the IDE platform: told when extensions of a point are added or removed.
package com.intellij.openapi.extensions;

public interface ExtensionPointListener<T> {
  default void extensionAdded(T extension, PluginDescriptor pluginDescriptor) { }

  default void extensionRemoved(T extension, PluginDescriptor pluginDescriptor) { }
}
