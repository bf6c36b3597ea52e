// Stand-in for the IDE platform: tells whether a project is the welcome screen's own; no provider is registered here.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface WelcomeScreenProjectProvider {
  ExtensionPointName<WelcomeScreenProjectProvider> EP_NAME =
    new ExtensionPointName<>("com.intellij.welcomeScreenProjectProvider", WelcomeScreenProjectProvider.class);

  boolean isWelcomeProject(Project project);

  default boolean forceDisabledFileColors() { return false; }

  static boolean isWelcomeScreenProject(Project project) {
    for (WelcomeScreenProjectProvider p : EP_NAME.getExtensionList()) {
      if (p.isWelcomeProject(project)) return true;
    }
    return false;
  }

  static boolean isForceDisabledFileColors() {
    for (WelcomeScreenProjectProvider p : EP_NAME.getExtensionList()) {
      if (p.forceDisabledFileColors()) return true;
    }
    return false;
  }
}
