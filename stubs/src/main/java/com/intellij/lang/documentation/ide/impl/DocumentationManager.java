// Stand-in for the IDE platform: the documentation popups and inline documentation of a project.
package com.intellij.lang.documentation.ide.impl;

import com.intellij.openapi.project.Project;

public final class DocumentationManager {
  private static final DocumentationManager instance = new DocumentationManager();

  public static DocumentationManager getInstance(Project project) { return instance; }
}
