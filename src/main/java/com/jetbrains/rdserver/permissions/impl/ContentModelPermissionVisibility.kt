/*
 * Treats a file as visible when the project's file index places it either in project content or in
 * a library.
 */
package com.jetbrains.rdserver.permissions.impl

import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.FileIndexFacade
import com.intellij.openapi.vfs.VirtualFile

class ContentModelPermissionVisibility : PermissionVisibility {
  override fun isVisible(project: Project, virtualFile: VirtualFile): Boolean {
    // The index is queried inside a blocking read action; the library check runs only for files
    // outside content.
    return runReadActionBlocking { FileIndexFacade.getInstance(project).isInContent(virtualFile) || FileIndexFacade.getInstance(project).isInLibrary(virtualFile) }
  }
}
