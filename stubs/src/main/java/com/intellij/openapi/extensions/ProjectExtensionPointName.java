// Stand-in for the IDE platform: names an extension point whose extensions belong to a project (here the same for every project).
package com.intellij.openapi.extensions;

import com.intellij.openapi.project.Project;
import java.util.List;

public final class ProjectExtensionPointName<T> {
  private final ExtensionPointName<T> name;

  public ProjectExtensionPointName(String name, Class<?> extensionClass) { this.name = new ExtensionPointName<>(name, extensionClass); }

  public List<T> getExtensions(Project project) { return name.getExtensionList(); }
}
