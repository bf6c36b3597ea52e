/*
 * Helpers that read a project id from a timestamp set model and turn navigatable timestamp models
 * into backend Navigatable objects. getProjectId prefers an explicit project timestamp and falls
 * back to a control timestamp. fromModel handles directory models and navigatables registered by
 * id in the backend host.
 */
@file:JvmName("NavigatablesArrayTimestampKt")

package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.pom.Navigatable
import com.intellij.psi.impl.file.PsiDirectoryFactory
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.ControlTimestampModel
import com.jetbrains.rd.ide.model.FrontendNavigatableTimestampModel
import com.jetbrains.rd.ide.model.NavigatablePsiDirectoryTimestampModel
import com.jetbrains.rd.ide.model.NavigatableTimestampModel
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.ToolWindowComponentId
import com.jetbrains.rdserver.navigation.BackendNavigatableHost
import java.nio.file.Paths

/**
 * Only the first project model counts. Without one, the first control model supplies the id only
 * when its control id is a tool window id; otherwise the result is null.
 */
internal fun ActionTimestampSetModel.getProjectId(): RdProjectId? =
  models.filterIsInstance<ProjectTimestampModel>().firstOrNull()?.projectId
  ?: models.filterIsInstance<ControlTimestampModel>().firstOrNull()?.controlId?.let { controlComponentId ->
    when (controlComponentId) {
      is ToolWindowComponentId -> controlComponentId.projectId
      else -> null
    }
  }

internal fun NavigatableTimestampModel.fromModel(project: Project): Navigatable? {
  return when (this) {
    is NavigatablePsiDirectoryTimestampModel -> {
      // A path with no matching virtual file yields null instead of a directory.
      val virtualFile = VirtualFileManager.getInstance().findFileByNioPath(Paths.get(systemIndependentPath)) ?: return null
      PsiDirectoryFactory.getInstance(project).createDirectory(virtualFile)
    }
    is FrontendNavigatableTimestampModel -> {
      // Looked up by id in the application-level navigatable host service; any other model type
      // falls to null.
      service<BackendNavigatableHost>().getById(id)
    }
    else -> null
  }
}
