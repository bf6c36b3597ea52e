// Stand-in for the IDE platform: what a console hyperlink does when followed.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;

@FunctionalInterface
public interface HyperlinkInfo {
  void navigate(Project project);

  default boolean includeInOccurenceNavigation() { return true; }
}
