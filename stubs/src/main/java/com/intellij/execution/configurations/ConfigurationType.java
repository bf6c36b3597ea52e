// Stand-in for the IDE platform: a kind of run configuration, with the factories that make them.
package com.intellij.execution.configurations;

import com.intellij.openapi.extensions.ExtensionPointName;
import javax.swing.Icon;

public interface ConfigurationType {
  ExtensionPointName<ConfigurationType> CONFIGURATION_TYPE_EP =
    new ExtensionPointName<>("com.intellij.configurationType", ConfigurationType.class);

  String getDisplayName();

  String getConfigurationTypeDescription();

  Icon getIcon();

  String getId();

  ConfigurationFactory[] getConfigurationFactories();

  default String getHelpTopic() { return null; }

  default boolean isManaged() { return true; }

  default String getTag() { return getId(); }
}
