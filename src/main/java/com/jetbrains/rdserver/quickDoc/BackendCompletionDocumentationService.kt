/*
 * Declares a lookup that, for a project and editor, returns the documentation targets of one
 * completion item, named by its request id and item id.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationTarget
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface BackendCompletionDocumentationService {
    fun targets(project: Project, editor: Editor, completionRequestId: String, completionItemId: String): List<DocumentationTarget>
}
