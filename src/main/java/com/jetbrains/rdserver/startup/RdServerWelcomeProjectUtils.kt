package com.jetbrains.rdserver.startup

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.WelcomeScreenProjectProvider
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.WelcomeScreenProjectModel

object RdServerWelcomeProjectUtils {

  /**
   * Sets up the [Solution.welcomeScreenProject] property, if the specified [project] is the welcome screen project.
   */
  fun setup(solution: Solution, project: Project) {
    // Leaves welcomeScreenProject untouched for every other project.
    if (!WelcomeScreenProjectProvider.isWelcomeScreenProject(project)) return

    // Carries the forced file-colors setting to the client with the welcome project.
    solution.welcomeScreenProject.set(WelcomeScreenProjectModel(WelcomeScreenProjectProvider.isForceDisabledFileColors()))
  }
}
