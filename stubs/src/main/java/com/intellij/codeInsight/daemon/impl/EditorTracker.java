// Stand-in for the IDE platform: knows which editors of a project are active, so analysis runs for them.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.List;

public abstract class EditorTracker {
  public static EditorTracker getInstance(Project project) {
    EditorTracker overridden = project.getService(EditorTracker.class);
    return overridden != null ? overridden : project.getService(EditorTrackerImpl.class);
  }

  public abstract List<Editor> getActiveEditors();
}
