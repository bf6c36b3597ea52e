// Stand-in for the IDE platform: opens what a "navigate" link names, a file of an open project at a line and column.
package com.intellij.navigation

import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles `navigate/reference` links: `project` names an open project and `path` a file relative to its directory,
 * optionally followed by `:line` and `:column` (both 1-based).
 */
suspend fun executeLocalNavigation(target: String, parameters: Map<String, String?>, fragment: String?) {
  if (target != "reference" && target != "navigate/reference") return
  val projects = ProjectManager.getInstance().openProjects
  val project = parameters["project"]?.let { name -> projects.firstOrNull { it.name == name } } ?: projects.singleOrNull() ?: return
  val parts = (parameters["path"] ?: return).split(':')
  val file = LocalFileSystem.getInstance().findFileByPath("${project.basePath ?: return}/${parts[0]}") ?: return
  val line = parts.getOrNull(1)?.toIntOrNull()?.minus(1) ?: 0
  val column = parts.getOrNull(2)?.toIntOrNull()?.minus(1) ?: 0
  withContext(Dispatchers.EDT) {
    OpenFileDescriptor(project, file, line, column).navigate(true)
  }
}
