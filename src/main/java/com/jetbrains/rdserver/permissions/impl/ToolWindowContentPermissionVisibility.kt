/*
 * Treats a file as visible only when it carries the tool window extractor's flag for remote
 * clients; the project is ignored.
 */
package com.jetbrains.rdserver.permissions.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.viewModel.extraction.ToolWindowContentExtractor

class ToolWindowContentPermissionVisibility : PermissionVisibility {
  override fun isVisible(project: Project, virtualFile: VirtualFile): Boolean {
    // Comparing with true makes a missing (null) flag count as not visible.
    return virtualFile.getUserData(ToolWindowContentExtractor.FILE_VISIBLE_FOR_REMOTE_CLIENTS) == true
  }
}
