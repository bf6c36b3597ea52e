// Stand-in for the IDE platform: told when plugins are loaded and unloaded without a restart (an application topic).
package com.intellij.ide.plugins;

import com.intellij.util.messages.Topic;

public interface DynamicPluginListener {
  Topic<DynamicPluginListener> TOPIC = new Topic<>("Dynamic plugin loading", DynamicPluginListener.class);

  default void pluginLoaded(IdeaPluginDescriptor pluginDescriptor) { }

  default void pluginUnloaded(IdeaPluginDescriptor pluginDescriptor, boolean isUpdate) { }
}
