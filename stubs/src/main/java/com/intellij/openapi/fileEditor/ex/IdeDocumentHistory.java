// Stand-in for the IDE platform: the back/forward navigation history of a project.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.project.Project;

public final class IdeDocumentHistory {
  private static final IdeDocumentHistory instance = new IdeDocumentHistory();

  /**
   * One shared instance for every project; the platform keeps one per project.
   */
  public static IdeDocumentHistory getInstance(Project project) { return instance; }

  /** No history is kept here: nothing goes back or forward. */
  public void onSelectionChanged() { }

  public void includeCurrentCommandAsNavigation() { }
}
