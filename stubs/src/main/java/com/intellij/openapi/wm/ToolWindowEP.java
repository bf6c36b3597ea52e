// Stand-in for the IDE platform: a tool window declared in plugin.xml (extension point toolWindow).
package com.intellij.openapi.wm;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.serviceContainer.PluginXml;

public final class ToolWindowEP {
  public static final ExtensionPointName<ToolWindowEP> EP_NAME = new ExtensionPointName<>("com.intellij.toolWindow", ToolWindowEP.class);

  public String id;
  public String anchor;
  public boolean secondary;
  public boolean canCloseContents;
  public String icon;
  public String factoryClass;
  public PluginDescriptor pluginDescriptor;

  private ToolWindowFactory factory;

  /** The factory named by factoryClass, made once (with the classes of the plugin that declares it: here all share one class loader). */
  public synchronized ToolWindowFactory getToolWindowFactory(PluginDescriptor pluginDescriptor) {
    if (factory == null) factory = (ToolWindowFactory)PluginXml.instantiate(factoryClass);
    return factory;
  }
}
