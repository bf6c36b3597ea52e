// Stand-in for the IDE platform: makes a settings page when one is wanted (extension of a configurable point).
package com.intellij.openapi.options;

public abstract class ConfigurableProvider {
  public abstract Configurable createConfigurable();

  public boolean canCreateConfigurable() { return true; }
}
