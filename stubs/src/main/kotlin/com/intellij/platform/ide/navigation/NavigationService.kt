// Stand-in for the IDE platform: carries out navigation requests in a project.
package com.intellij.platform.ide.navigation

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.navigation.NavigationRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class NavigationService(private val project: Project) {
  /** Opens the request's file (at its offset, in the right split if asked), or has its navigatable navigate; on the EDT. */
  suspend fun navigate(request: NavigationRequest, options: NavigationOptions) {
    withContext(Dispatchers.EDT) {
      val file = request.file
      if (file != null) {
        val openOptions = FileEditorOpenOptions(
          requestFocus = options.requestFocus,
          openMode = if (options.openInRightSplit) FileEditorManagerImpl.OpenMode.RIGHT_SPLIT else null,
          offset = request.offset.takeIf { it >= 0 },
        )
        (FileEditorManager.getInstance(project) as FileEditorManagerEx).openFile(file, openOptions)
      }
      else {
        request.navigatable?.takeIf { it.canNavigate() }?.navigate(options.requestFocus)
      }
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): NavigationService = project.getService(NavigationService::class.java)
  }
}
