// Stand-in for the IDE platform: a section of the trouble report about a project (extension point com.intellij.troubleInfoCollector).
package com.intellij.troubleshooting;

import com.intellij.openapi.project.Project;

public interface TroubleInfoCollector {
  String collectInfo(Project project);
}
