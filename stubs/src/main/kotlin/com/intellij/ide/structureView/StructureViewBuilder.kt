// Stand-in for the IDE platform: builds the structure view of a file; builders come from the registered providers.
package com.intellij.ide.structureView

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface StructureViewBuilder {
  suspend fun createStructureViewSuspend(fileEditor: FileEditor?, project: Project): StructureView

  companion object {
    /** Asks each registered provider in turn. */
    fun getProvider(): StructureViewBuilderProvider = object : StructureViewBuilderProvider {
      override fun getStructureViewBuilder(fileType: FileType, file: VirtualFile, project: Project): StructureViewBuilder? =
        StructureViewBuilderProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getStructureViewBuilder(fileType, file, project) }
    }
  }
}

/** Gives the structure view builder of the files it knows, null for the rest. */
interface StructureViewBuilderProvider {
  fun getStructureViewBuilder(fileType: FileType, file: VirtualFile, project: Project): StructureViewBuilder?

  companion object {
    val EP_NAME = ExtensionPointName<StructureViewBuilderProvider>("com.intellij.structureViewBuilder", StructureViewBuilderProvider::class.java)
  }
}
