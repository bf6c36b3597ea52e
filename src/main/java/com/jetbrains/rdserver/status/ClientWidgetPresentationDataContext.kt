/*
 * Exposes the file editor currently selected in a client project session as a StateFlow for status
 * bar widgets. The value stays null until bindModel starts mirroring GuestFileEditorManager's
 * selected-editor flow. It returns to null once that collecting job completes.
 */
package com.jetbrains.rdserver.status

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WidgetPresentationDataContext
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class ClientWidgetPresentationDataContext(
  val session: ClientProjectSession,
) : WidgetPresentationDataContext {
  override val project: Project
    get() = session.project

  private val _currentFileEditor = MutableStateFlow<FileEditor?>(null)
  override val currentFileEditor: StateFlow<FileEditor?>
    get() = _currentFileEditor

  /**
   * Each call launches a separate collector in parentScope; cancelling that scope stops it.
   */
  fun bindModel(parentScope: CoroutineScope) {
    LOG.trace { "bindModel: in $session" }

    val scope = parentScope.launch {
      // collectLatest writes each new selection, or null when nothing is selected.
      GuestFileEditorManager.getInstance(session).selectedEditorWithProviderFlow.collectLatest { selectedEditorWithProvider ->
        LOG.trace { "currentFileEditor update: file=${selectedEditorWithProvider?.fileEditor?.file}, editor=${selectedEditorWithProvider?.fileEditor} in $session" }
        _currentFileEditor.value = selectedEditorWithProvider?.fileEditor
      }
    }
    // Runs on normal completion or cancellation, so widgets do not keep a stale editor after
    // unbinding.
    scope.invokeOnCompletion {
      LOG.trace { "binding completed in $session" }
      _currentFileEditor.value = null
    }
  }
}
