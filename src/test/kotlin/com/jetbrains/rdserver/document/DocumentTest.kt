/*
 * Tests document synchronisation between the host and a client over the patch protocol. The client
 * side is AreaClient, whose connection executes requests such as patches and save-all and returns
 * one response per request. The host side is the document synchronizer, or BackendDocumentHost,
 * which the test reads back. Client edits go through edit, which builds a versioned patch. Host
 * edits, commands and reloads are observed by collecting backendPatches and save events, under a
 * lifetime or disposable that each test releases in finally.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Disposer
import com.intellij.platform.split.document.AFTER_DOCUMENT_SAVED
import com.intellij.platform.split.document.DocumentSaveEvent
import com.intellij.ide.vfs.rpcId
import com.jetbrains.rd.ide.document.DocumentTextChange
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdCmdItemVersion
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdFileIdInMem
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSaveAllRequest
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import com.jetbrains.rdserver.requests.execute
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test

class DocumentTest {
  /**
   * All tests send their requests over the AreaClient's connection to the host.
   */
  private val connection = AreaClient.connection

  /**
   * Builds a patch that inserts text at offset. It claims version expected beforehand and expected
   * plus one afterwards. The after version also carries the hash of the resulting text, computed
   * on a copy of the host's current text. For example, inserting "Hi " at 0 into "hello\n" hashes
   * "Hi hello\n" with the version value raised by one. Because expected is passed in, a test can
   * send a version the host has already moved past.
   */
  private fun edit(document: PatchEngineDocumentSynchronizer, expected: RdDocumentVersion, offset: Int, text: String): RdApplyPatchRequest {
    val newText = StringBuilder(document.document.text).insert(offset, text).toString()
    val updated = RdDocumentVersion(expected.value + 1, newText.hashCode().toLong())
    val id = document.documentId
    return RdApplyPatchRequest(RdPatch(listOf(RdPatchDocumentVersion(expected, "", id)), listOf(DocumentTextChange(id, offset, "", text, updated)),
                                       listOf(RdPatchDocumentVersion(updated, "", id)), emptyList()))
  }

  /**
   * Whole text as a String, for comparing with expected text.
   */
  private val Document.text: String get() = charsSequence.toString()

  @Test
  fun `a document the client opens is bound, and its edits change the host's document unless made on a stale version or a past command`() {
    val synchronizer = AreaClient.openDocument("Edited.txt")
    // Kept so the same version can be sent again later as a stale one.
    val before = synchronizer.version
    assertInstanceOf(RdSuccessResponse::class.java, connection.execute(edit(synchronizer, before, 0, "Hi ")).single())
    // The opened file holds "hello\n", so the insert at 0 gives "Hi hello\n" and the version rises
    // by exactly one.
    assertEquals("Hi hello\n", synchronizer.document.text)
    assertEquals(before.value + 1, synchronizer.version.value)

    // Sent on the version from before the first edit, which the host has moved past. The host asks
    // for a retry and leaves the text unchanged.
    assertInstanceOf(RdRetryResponse::class.java, connection.execute(edit(synchronizer, before, 0, "Oh ")).single())
    assertEquals("Hi hello\n", synchronizer.document.text)

    // A command item version of -1 names a command the host is already past, and it is also
    // answered with a retry.
    val pastCommand = RdApplyPatchRequest(RdPatch(listOf(RdCmdItemVersion(-1)), emptyList(), emptyList(), emptyList()))
    assertInstanceOf(RdRetryResponse::class.java, connection.execute(pastCommand).single())
  }

  @Test
  fun `save all, asked for with an edit in one batch, writes the file, and the client is told the document was saved`() {
    val synchronizer = AreaClient.openDocument("Saved.txt")
    val saved = CopyOnWriteArrayList<DocumentSaveEvent>()
    val disposable = Disposer.newDisposable()
    // Save events are subscribed for this client only, and the disposable ends the subscription in
    // finally.
    AFTER_DOCUMENT_SAVED.subscribe(AreaClient.client.clientId, disposable) { saved += it }
    try {
      // The edit and the save-all go in one execute call, and each gets its own response.
      val responses = connection.execute(edit(synchronizer, synchronizer.version, 0, "saved "), RdSaveAllRequest())
      assertEquals(listOf(true, true), responses.map { it is RdSuccessResponse })
      assertEquals("saved hello\n", Files.readString(Path.of(TestHost.project.basePath, "Saved.txt")))
      // The save event carries the document version reached by the edit.
      assertEquals(synchronizer.version.value, saved.first().version?.value)
    }
    finally {
      Disposer.dispose(disposable)
    }
  }

  @Test
  fun `a document with no file that the host shares with the client reaches its model once, and the host's edits reach the client`() {
    // The host side that binds documents to this client's session.
    val host = BackendDocumentHost.getInstance(AreaClient.session)
    val document = DocumentImpl("shared\n")
    val patches = CopyOnWriteArrayList<RdPatchWithMetadata>()
    val listening = LifetimeDefinition()
    try {
      connection.act { it.documentsOperationModel.requestResponseModel.backendPatches.advise(listening) { patch -> patches += patch } }
      // Binding the same in-memory document a second time must give back the first id.
      val id = connection.act { host.bindDocument(document, emptyList()) }
      assertEquals(id, connection.act { host.bindDocument(document, emptyList()) }, "a shared document keeps its id")
      // A document with no file gets an in-memory file id.
      assertInstanceOf(RdFileIdInMem::class.java, (id as RdDocumentIdWithFileId).fileId)
      assert(connection.act { id in it.documentsOperationModel.documents })

      // The host edits on the EDT. Exactly one change for this document must reach the client,
      // carrying "host " and version 1.
      EventQueue.invokeAndWait { document.insertString(0, "host ") }
      val change = waitFor("the host's edit") { patches.flatMap { it.patch.changes }.filterIsInstance<DocumentTextChange>().singleOrNull { it.documentId == id } }
      assertEquals("host " to 1, change.newText to change.version.value)
    }
    finally {
      listening.terminate()
    }
  }

  @Test
  fun `the edits of a command on the host reach the client as one patch`() {
    val synchronizer = AreaClient.openDocument("Command.txt")
    val patches = CopyOnWriteArrayList<RdPatchWithMetadata>()
    val listening = LifetimeDefinition()
    try {
      connection.act { it.documentsOperationModel.requestResponseModel.backendPatches.advise(listening) { patch -> patches += patch } }
      // Both inserts run inside one command, so the client should get a single patch holding "1"
      // then "2".
      EventQueue.invokeAndWait {
        CommandProcessor.getInstance().executeCommand(TestHost.project, {
          synchronizer.document.insertString(0, "1")
          synchronizer.document.insertString(1, "2")
        }, "Two edits", null)
      }
      // singleOrNull yields null for zero patches and also for more than one, so this passes only
      // once there is exactly one.
      val patch = waitFor("the command's patch") { patches.singleOrNull() }
      assertEquals(listOf("1", "2"), patch.patch.changes.filterIsInstance<DocumentTextChange>().map { it.newText })
    }
    finally {
      listening.terminate()
    }
  }

  @Test
  fun `a document reloaded from its changed file sends the file's text to the client, and the client is told the document matches the file`() {
    val synchronizer = AreaClient.openDocument("Reloaded.txt")
    val file = FileDocumentManager.getInstance().getFile(synchronizer.document)!!
    val saved = CopyOnWriteArrayList<DocumentSaveEvent>()
    val patches = CopyOnWriteArrayList<RdPatchWithMetadata>()
    val disposable = Disposer.newDisposable()
    val listening = LifetimeDefinition()
    try {
      AFTER_DOCUMENT_SAVED.subscribe(AreaClient.client.clientId, disposable) { saved += it }
      connection.act { it.documentsOperationModel.requestResponseModel.backendPatches.advise(listening) { patch -> patches += patch } }
      // The file on disk is changed without going through the document, then the document is
      // reloaded on the EDT.
      Files.writeString(file.toNioPath(), "reloaded\n")
      EventQueue.invokeAndWait { FileDocumentManager.getInstance().reloadFromDisk(synchronizer.document) }

      assertEquals("reloaded\n", synchronizer.document.text)
      val change = waitFor("the reloaded text on the client") {
        patches.flatMap { it.patch.changes }.filterIsInstance<DocumentTextChange>().singleOrNull { it.documentId == synchronizer.documentId }
      }
      assertEquals("reloaded\n", change.newText)
      // The save event for this file must carry the version of the reloaded text's change, which
      // tells the client that this version matches the file.
      val event = waitFor("the client told of the reload") { saved.singleOrNull { it.fileId == file.rpcId() } }
      assertEquals(change.version.value, event.version?.value)
    }
    finally {
      // Released in finally so the listeners end even when an assertion fails.
      listening.terminate()
      Disposer.dispose(disposable)
    }
  }
}
