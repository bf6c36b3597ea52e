// Stand-in for the IDE platform: a settings component declared in plugin.xml (extension point applicationSettings).
package com.intellij.ide.settings;

import com.intellij.openapi.extensions.ExtensionPointName;

public final class SettingsComponentDescriptor {
  public static final ExtensionPointName<SettingsComponentDescriptor> APPLICATION_EP_NAME =
    new ExtensionPointName<>("com.intellij.applicationSettings", SettingsComponentDescriptor.class);

  public String implementationClass;

  public String getImplementationClass() { return implementationClass; }

  /** The plugin that declares it: every extension here comes from the plugin's own descriptor. */
  public com.intellij.openapi.extensions.PluginDescriptor getPluginDescriptor() { return com.intellij.serviceContainer.PluginXml.getInstance().descriptor(); }
}
