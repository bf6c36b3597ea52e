// Stand-in for the IDE platform: the type, and its own factory, of configurations whose real type is not installed.
package com.intellij.execution.configurations;

import javax.swing.Icon;

public final class UnknownConfigurationType extends ConfigurationFactory implements ConfigurationType {
  public UnknownConfigurationType() { super(null); }

  @Override
  public ConfigurationType getType() { return this; }

  @Override
  public String getDisplayName() { return "Unknown"; }

  @Override
  public String getConfigurationTypeDescription() { return "Configuration of an unknown type"; }

  @Override
  public Icon getIcon() { return null; }

  @Override
  public String getId() { return "Unknown"; }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() { return new ConfigurationFactory[]{this}; }
}
