// Stand-in for the IDE platform: names an extension point whose extensions belong to a project (here the same for every project).
package com.intellij.openapi.extensions;

import com.intellij.openapi.project.Project;
import com.intellij.serviceContainer.PluginXml;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ProjectExtensionPointName<T> {
  private final ExtensionPointName<T> name;

  public ProjectExtensionPointName(String name, Class<?> extensionClass) { this.name = new ExtensionPointName<>(name, extensionClass); }

  public List<T> getExtensions(Project project) { return name.getExtensionList(); }

  private final Map<Project, List<T>> perProject = Collections.synchronizedMap(new WeakHashMap<>());

  /** The project's own instances, created on first request; a constructor may take the project. */
  public List<T> getExtensionList(Project project) {
    return perProject.computeIfAbsent(project, p -> PluginXml.getInstance().createExtensions(name.getName(), p));
  }
}
