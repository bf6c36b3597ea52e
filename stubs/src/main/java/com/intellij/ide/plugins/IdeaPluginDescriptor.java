// Stand-in for the IDE platform: what is known of an installed plugin.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginDescriptor;

public interface IdeaPluginDescriptor extends PluginDescriptor {
}
