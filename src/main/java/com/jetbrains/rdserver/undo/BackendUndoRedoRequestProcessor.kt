/*
 * Binds the shared undo request handling to RdUndoRedoRequest, adding only a description.
 */
package com.jetbrains.rdserver.undo

import com.jetbrains.rd.ide.model.RdUndoRedoRequest

internal class BackendUndoRedoRequestProcessor : BackendAbstractUndoRequestProcessor<RdUndoRedoRequest>() {
  override val description: String get() = "call undo/redo"
}
