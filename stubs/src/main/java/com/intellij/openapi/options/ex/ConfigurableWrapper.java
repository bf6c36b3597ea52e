// Stand-in for the IDE platform: a settings page from plugin.xml, whose class (or provider) is made when first needed.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.options.ConfigurableProvider;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.serviceContainer.PluginXml;
import javax.swing.JComponent;

public class ConfigurableWrapper implements SearchableConfigurable {
  private final ConfigurableEP ep;
  private final Project project;
  private Configurable configurable;
  private boolean created;

  public ConfigurableWrapper(ConfigurableEP ep, Project project) {
    this.ep = ep;
    this.project = project;
  }

  public ConfigurableEP getExtensionPoint() { return ep; }

  public Project getProject() { return project; }

  /** The page itself, made on first call; null when its provider declines. */
  public synchronized Configurable getConfigurable() {
    if (!created) {
      // Set before instantiating, so a failing class throws once and later calls give null; the
      // platform instead catches and logs the failure.
      created = true;
      Object[] injectables = project == null ? new Object[0] : new Object[]{project};
      if (ep.provider != null) {
        ConfigurableProvider provider = (ConfigurableProvider)PluginXml.instantiate(ep.provider, injectables);
        configurable = provider.canCreateConfigurable() ? provider.createConfigurable() : null;
      }
      else if (ep.instance != null) {
        configurable = (Configurable)PluginXml.instantiate(ep.instance, injectables);
      }
    }
    return configurable;
  }

  @Override
  public String getId() {
    if (ep.id != null) return ep.id;
    Configurable c = getConfigurable();
    return c instanceof SearchableConfigurable s ? s.getId() : c == null ? null : c.getClass().getName();
  }

  @Override
  public String getDisplayName() {
    if (ep.displayName != null) return ep.displayName;
    Configurable c = getConfigurable();
    return c == null ? null : c.getDisplayName();
  }

  @Override
  public JComponent createComponent() {
    Configurable c = getConfigurable();
    return c == null ? null : c.createComponent();
  }

  @Override
  public boolean isModified() {
    Configurable c = getConfigurable();
    return c != null && c.isModified();
  }

  @Override
  public void apply() throws ConfigurationException {
    Configurable c = getConfigurable();
    if (c != null) c.apply();
  }

  /**
   * Help topic and UI disposal are not forwarded and keep the interface defaults, whereas the
   * platform's wrapper passes both to the wrapped page.
   */
  @Override
  public void reset() {
    Configurable c = getConfigurable();
    if (c != null) c.reset();
  }
}
