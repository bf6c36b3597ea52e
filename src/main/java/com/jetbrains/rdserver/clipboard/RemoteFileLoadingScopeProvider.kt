/*
 * Project-level service that exposes a platform-provided coroutine scope for remote file loading,
 * so the work is bound to its project's lifetime.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.PROJECT)
internal class RemoteFileLoadingScopeProvider(
  @Suppress("unused") val project: Project,
  val coroutineScope: CoroutineScope,
) {
  companion object {
    fun getInstance(project: Project) = project.service<RemoteFileLoadingScopeProvider>()
  }
}
