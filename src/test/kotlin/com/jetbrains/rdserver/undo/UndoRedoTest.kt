/*
 * Checks that a client's undo and redo requests act on the host's document. The test first makes a
 * client edit by sending a typing patch, then sends undo/redo requests. After each request it
 * checks the document text and the undo/redo stack sizes the host reports for the file. A final
 * undo, sent when nothing is left to undo, must come back with sizes of -1.
 */
package com.jetbrains.rdserver.undo

import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.ide.document.DocumentTextChange
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdUndoRedoRequest
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.AreaClient
import com.jetbrains.rdserver.requests.execute
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UndoRedoTest {
  private val connection = AreaClient.connection

  @Test
  fun `the client's undo and redo of its edit change the host's document and report the stack sizes, and an undo with nothing to undo marks the stacks corrupted`() {
    val (fileId, fileEditorId, textControlId) = AreaClient.openInEditor("Undone.txt", "text\n")
    val project = TestHost.project
    val undoManager = BackendUndoManager.getInstance(project)
    // The request helper reads the expected global stack sizes from undoManager, so it must be the
    // same object the platform returns as the project's UndoManager.
    assertEquals(undoManager, UndoManager.getInstance(project))
    val documentId = textControlId.documentId
    // The cast fails the test if the document has no synchronizer or a synchronizer of another
    // kind.
    val document = documentId.toSynchronizerOrNull(AreaClient.session) as PatchEngineDocumentSynchronizer

    val before = document.version
    // The version after the edit is one past the current one and carries the hash of the text the
    // edit must produce: "typed " inserted at offset 0 of "text\n".
    val updated = RdDocumentVersion(before.value + 1, "typed text\n".hashCode().toLong())
    // The patch carries the version before the edit, a change that inserts "typed " at offset 0 in
    // place of nothing, and the version after it.
    connection.execute(RdApplyPatchRequest(RdPatch(listOf(RdPatchDocumentVersion(before, "", documentId)),
                                                    listOf(DocumentTextChange(documentId, 0, "", "typed ", updated)),
                                                    listOf(RdPatchDocumentVersion(updated, "", documentId)), emptyList())))
    assertEquals("typed text\n", document.document.charsSequence.toString())

    fun request(isUndo: Boolean, fileUndo: Int, fileRedo: Int): RdSuccessResponse {
      // An undo moves one entry from the undo stack to the redo stack and a redo moves one back.
      // So from global sizes undo 1 and redo 0, an undo sends 0 and 1.
      val undo = undoManager.getStackSize(null, true) + if (isUndo) -1 else 1
      val redo = undoManager.getStackSize(null, false) + if (isUndo) 1 else -1
      // In each size list, the first entry is the global stack and the second is the stack of
      // fileId.
      val request = RdUndoRedoRequest(project.getRdProjectId(), isUndo, fileEditorId, listOf(fileId), listOf(undo, fileUndo), listOf(redo, fileRedo))
      return connection.execute(request).single() as RdSuccessResponse
    }
    // Picks the file's stack sizes out of the response patch; single fails if the patch has none
    // or more than one for the file.
    fun RdSuccessResponse.fileSizes() = patch!!.changes.filterIsInstance<RdStackSizeItem>().single { it.fileId == fileId }

    assertEquals(RdStackSizeItem(fileId, 0, 1), request(isUndo = true, fileUndo = 0, fileRedo = 1).fileSizes())
    assertEquals("text\n", document.document.charsSequence.toString())

    assertEquals(RdStackSizeItem(fileId, 1, 0), request(isUndo = false, fileUndo = 1, fileRedo = 0).fileSizes())
    assertEquals("typed text\n", document.document.charsSequence.toString())

    // This undo reverts the typing; the next one has nothing left to undo.
    request(isUndo = true, fileUndo = 0, fileRedo = 1)
    // With nothing to undo, the host answers with -1 for both sizes and leaves the text as it was.
    assertEquals(RdStackSizeItem(fileId, -1, -1), request(isUndo = true, fileUndo = 0, fileRedo = 1).fileSizes())
    assertEquals("text\n", document.document.charsSequence.toString())
    // Writes the edited document to disk on the EDT.
    TestHost.onEdt { FileDocumentManager.getInstance().saveAllDocuments() }
  }
}
