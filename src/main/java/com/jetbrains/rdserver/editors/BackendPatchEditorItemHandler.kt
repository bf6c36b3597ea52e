package com.jetbrains.rdserver.editors

import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchContext
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchItemHandler

/**
 * Applies the carets and selections a client sets in its editors, to the editors bound to them, if
 * they are at the version the client's patch expects.
 */
internal class BackendPatchEditorItemHandler : BackendRdPatchItemHandler<RdPatchEditorVersion, RdSelectionChangeBase> {
  /**
   * Only the caret model version is compared; an unbound editor fails validation rather than
   * throwing.
   */
  override fun validate(version: RdPatchEditorVersion, context: BackendRdPatchContext): Boolean =
    BackendEditorHost.getInstance(context.session).tryGetSynchronizer(version.editorId)?.isVersionEqualTo(version.version.caretModelVersion) == true

  override suspend fun apply(step: RdSelectionChangeBase, context: BackendRdPatchContext): Boolean {
    // The editor may be unbound between validation and apply; the step is then reported as not
    // applied.
    val synchronizer = BackendEditorHost.getInstance(context.session).tryGetSynchronizer(step.editorId) ?: return false
    synchronizer.receiveSelection(step)
    return true
  }
}
