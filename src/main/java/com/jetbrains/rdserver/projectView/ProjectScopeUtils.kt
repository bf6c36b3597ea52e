package com.jetbrains.rdserver.projectView

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.FileIndexFacade
import com.intellij.openapi.vfs.VirtualFile

/**
 * The scope of a file that the client colours it by, in the project view and in editor tabs.
 */
object ProjectScopeUtils {
  const val NON_PROJECT_FILES_SCOPE: String = "Non-Project Files"

  /** Files outside the project's content are in the non-project scope; other files in none. */
  fun getScope(project: Project, file: VirtualFile?): String? {
    if (file == null) return null
    // Files in the project content get null rather than a scope name; only files outside content
    // are coloured.
    return if (FileIndexFacade.getInstance(project).isInContent(file)) null else NON_PROJECT_FILES_SCOPE
  }
}
