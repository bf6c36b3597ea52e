// Stand-in for the IDE platform: adjusts the environment of processes that version control runs.
package com.intellij.openapi.vcs;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import java.util.Map;

public abstract class VcsEnvCustomizer {
  public static final ExtensionPointName<VcsEnvCustomizer> EP_NAME = new ExtensionPointName<>("com.intellij.vcs.envCustomizer", VcsEnvCustomizer.class);

  public abstract void customizeCommandAndEnvironment(Project project, Map<String, String> envs, VcsExecutableContext context);

  /** What the process is run for. */
  public static class VcsExecutableContext { }
}
