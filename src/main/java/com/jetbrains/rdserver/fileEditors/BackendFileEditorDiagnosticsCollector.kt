/*
 * Project-level service that tracks the backend editor composites that are currently open, for
 * diagnostics. A listener is notified when a composite is created; it records the composite's file
 * name, creation stack trace and composite id. The record is removed when the composite's lifetime
 * ends. getOpenedComposites returns a copy of the current records.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.ide.model.OpenedCompositeInformation
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Service(Service.Level.PROJECT)
class BackendFileEditorDiagnosticsCollector {
  private val openedComposites = mutableSetOf<OpenedCompositeInformation>()

  private class MyListener : GuestFileEditorManagerListener {
    override fun onNewCompositeCreated(project: Project, composite: BackendEditorComposite, creationStackTrace: String?) {
      getInstance(project).pushNewComposite(composite, creationStackTrace)
    }
  }

  private fun pushNewComposite(composite: BackendEditorComposite, creationStackTrace: String?) {
    // A missing stack trace is stored as "unknown"; compositeId may be null if the file got no id.
    val info = OpenedCompositeInformation(composite.getName(), creationStackTrace ?: "unknown", composite.compositeId)
    openedComposites.add(info)
    // Tying removal to the composite's lifetime keeps only live composites in the set.
    composite.createLifetime().onTermination {
      openedComposites.remove(info)
    }
  }

  fun getOpenedComposites(): List<OpenedCompositeInformation> {
    // Returns a copy, so later adds or removes do not affect the caller's list.
    return openedComposites.toList()
  }

  private fun EditorComposite.getName(): String {
    return "EditorComposite(file=${file.name})"
  }

  companion object {
    fun getInstance(project: Project): BackendFileEditorDiagnosticsCollector {
      return project.service<BackendFileEditorDiagnosticsCollector>()
    }
  }
}
