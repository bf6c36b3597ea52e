// Stand-in for the IDE platform: a group of settings pages.
package com.intellij.openapi.options;

public interface ConfigurableGroup {
  String getDisplayName();

  default String getDescription() { return null; }

  Configurable[] getConfigurables();
}
