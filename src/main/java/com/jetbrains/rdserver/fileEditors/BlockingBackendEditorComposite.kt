/*
 * Subclasses EditorWithProviderComposite without adding any members, passing the file, the flow of
 * composite models, the project and the coroutine scope straight to the superclass.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.EditorWithProviderComposite
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

class BlockingBackendEditorComposite(
  file: VirtualFile,
  model: Flow<EditorCompositeModel>,
  project: Project,
  coroutineScope: CoroutineScope
) : EditorWithProviderComposite(file, model, project, coroutineScope)
