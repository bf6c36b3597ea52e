// Stand-in for the IDE platform: makes run configurations of one configuration type.
package com.intellij.execution.configurations;

public abstract class ConfigurationFactory {
  private final ConfigurationType type;

  protected ConfigurationFactory(ConfigurationType type) { this.type = type; }

  public ConfigurationType getType() { return type; }

  public String getId() { return getType().getId(); }
}
