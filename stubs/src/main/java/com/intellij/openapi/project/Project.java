// Stand-in for the IDE platform: an open project, a directory with its own services.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;

public interface Project extends ComponentManager {
  String getName();

  String getBasePath();

  String getLocationHash();

  String getProjectFilePath();

  boolean isOpen();

  boolean isDefault();

  boolean isInitialized();
}
