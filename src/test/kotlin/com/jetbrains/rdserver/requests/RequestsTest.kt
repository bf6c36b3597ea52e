/*
 * Tests the host's request channel, in which a client sends requests as one set and gets the
 * host's responses back. The first test checks that an unprocessable request fails and that
 * dropping all requests moves the client to a new generation, after which a set tagged with the
 * old generation gets no answer. The second test has the shared editor client apply a two-change
 * patch to a document that a second guest also has open. That second guest has to receive the
 * result as one backend patch.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.codeWithMe.model.RdFindFileParams
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.ide.document.DocumentTextChange
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRetryTimestamp
import com.jetbrains.rd.ide.model.RdSaveAllRequest
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.document.BackendDocumentHost
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RequestsTest {
  /**
   * A request type of the test's own, which the test expects no processor on the host to take, so
   * the host answers it with a failure response.
   */
  private class UnknownRequest : RdRequest()

  @Test
  fun `a request no processor takes fails, and once the client drops all requests one of the older generation goes unanswered`() {
    val connection = AreaClient.connection
    /**
     * execute tags the set with the connection's stored retry timestamp, which is
     * RdRetryTimestamp(0, 0) while no retry or drop has set one.
     */
    assertInstanceOf(RdFailureResponse::class.java, connection.execute(UnknownRequest()).single())

    /**
     * After the drop, the stored timestamp for this connection has generation one more than
     * before, so at least 1.
     */
    connection.dropAllRequests()
    /**
     * This set is sent with generation 0 by hand, bypassing the stored timestamp; it belongs to
     * the older generation, so send waits its 2 seconds and returns null.
     */
    assertNull(connection.send(listOf(RdSaveAllRequest()), RdRetryTimestamp(Long.MAX_VALUE, 0), 2))
    /**
     * execute now picks up the generation stored by dropAllRequests, so the same kind of request
     * is answered with success.
     */
    assertInstanceOf(RdSuccessResponse::class.java, connection.execute(RdSaveAllRequest()).single())
  }

  @Test
  fun `the changes of one client's request reach another client that shows the document as one patch`() {
    // The writer is the shared editor client's synchronizer; openDocument writes Shared.txt with
    // "hello\n" when the file is missing.
    val writer = AreaClient.openDocument("Shared.txt")
    val watcherClient = TestHost.newClient("watcher")
    val watcher = TestHost.connectGuest(watcherClient).also { it.protocol }
    val watcherSession = waitFor("the watcher's session") { ClientSessionsManager.getAppSession(watcherClient.clientId) }
    val patches = CopyOnWriteArrayList<RdPatchWithMetadata>()
    val listening = LifetimeDefinition()
    try {
      watcher.act { protocol ->
        protocol.documentsOperationModel.requestResponseModel.backendPatches.advise(listening) { patches += it }
        val file = protocol.vfsModel.findFile.sync(RdFindFileParams(null, "${TestHost.project.basePath}/Shared.txt", false, false))!!
        // Putting an empty document model under the file's id is how a client opens the document,
        // as AreaClient.openDocument does.
        protocol.documentsOperationModel.documents[RdDocumentIdWithFileId(file.fileId)] = RdDocumentModel(emptyList())
      }
      // The patch is only sent once the watcher's session has its own synchronizer for the same
      // document.
      waitFor("the watcher's copy") { BackendDocumentHost.getInstance(watcherSession).tryGetSynchronizer(writer.document) }

      val id = writer.documentId
      val start = writer.version
      val text = writer.document.charsSequence.toString()
      // Each change raises the version by one and carries the hash of the text it leads to; from
      // "hello\n" at version n, inserting "a" at 0 gives version n+1 with the hash of "ahello\n".
      val first = RdDocumentVersion(start.value + 1, ("a$text").hashCode().toLong())
      // "b" goes in at offset 1, after the "a", so version n+2 carries the hash of "abhello\n".
      val second = RdDocumentVersion(start.value + 2, ("ab$text").hashCode().toLong())
      // The patch starts from the writer's current version and ends at the second change's
      // version; the trailing list is empty.
      val patch = RdPatch(listOf(RdPatchDocumentVersion(start, "", id)),
                          listOf(DocumentTextChange(id, 0, "", "a", first), DocumentTextChange(id, 1, "", "b", second)),
                          listOf(RdPatchDocumentVersion(second, "", id)), emptyList())
      assertInstanceOf(RdSuccessResponse::class.java, AreaClient.connection.execute(RdApplyPatchRequest(patch)).single())
      // singleOrNull stays null while zero or several patches have arrived, so the wait succeeds
      // only when both changes come as exactly one patch.
      val received = waitFor("the watcher's patch") { patches.singleOrNull() }
      assertEquals(listOf("a", "b"), received.patch.changes.filterIsInstance<DocumentTextChange>().map { it.newText })
    }
    finally {
      // Ends the watcher's subscription even when an assertion above fails.
      listening.terminate()
    }
  }
}
