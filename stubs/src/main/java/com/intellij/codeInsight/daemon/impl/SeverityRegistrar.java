// Stand-in for the IDE platform: the severities known to the IDE (the built-in ones, here the same for every project), weakest first.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import java.util.List;

public final class SeverityRegistrar {
  private static final SeverityRegistrar APP = new SeverityRegistrar();

  public static SeverityRegistrar getSeverityRegistrar(Project project) {
    return APP;
  }

  public List<HighlightSeverity> getAllSeverities() {
    return List.of(HighlightSeverity.INFORMATION, HighlightSeverity.WEAK_WARNING, HighlightSeverity.WARNING, HighlightSeverity.ERROR);
  }
}
