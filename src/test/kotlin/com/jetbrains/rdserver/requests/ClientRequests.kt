package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.codeWithMe.model.RdFindFileParams
import com.jetbrains.codeWithMe.model.getUserPermissionModel
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.KernelAwareTextControlId
import com.jetbrains.rd.ide.model.PatchEngineTextControlModel
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdRetryTimestamp
import com.jetbrains.rd.ide.model.RequestCompositeQuery
import com.jetbrains.rd.ide.model.SuccessfulRequestComposite
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.TextEditorModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.thinclient.ThinClient
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

/** The client of the editor, document and file tests: a guest the host's user lets in and gives full access. */
object AreaClient {
  val client: ThinClient by lazy { TestHost.newClient("editor") }

  private var current: ThinClient.Connection? = null

  /** The client's connection, made again when a test let the client go. */
  val connection: ThinClient.Connection
    /**
     * The connection is reused only while the host still has an app session for the client;
     * otherwise the client connects again.
     */
    @Synchronized get() = current?.takeIf { ClientSessionsManager.getAppSession(client.clientId) != null }
                          ?: TestHost.connectGuest(client).also { c ->
                            c.protocol
                            // Each new connection is given full access again before it is handed
                            // out.
                            TestHost.onEdt { PermissionModel.FULL_ACCESS.writeTo(c.protocol.getUserPermissionModel()) }
                            current = c
                          }

  /** Opens the project's file (made first when missing) as a document, as the client (this one unless [on]) does when it shows the file. */
  fun openDocument(name: String, on: ThinClient.Connection = connection, session: ClientAppSession = this.session): PatchEngineDocumentSynchronizer {
    val path = Path.of(TestHost.project.basePath!!, name)
    // An existing file keeps its text; only a missing one is written, with "hello\n".
    if (!Files.exists(path)) Files.writeString(path, "hello\n")
    val documentId = on.act { protocol ->
      val snapshot = protocol.vfsModel.findFile.sync(RdFindFileParams(null, path.toString(), false, false))!!
      // Putting a document model under the file's id is how the client shows the file; the host
      // binds its own document to it, which the wait below looks for.
      RdDocumentIdWithFileId(snapshot.fileId).also { protocol.documentsOperationModel.documents[it] = RdDocumentModel(emptyList()) }
    }
    // The cast fails with a ClassCastException if the host binds any other kind of synchronizer.
    return TestHost.waitFor("the document to be bound") { documentId.toSynchronizerOrNull(session) } as PatchEngineDocumentSynchronizer
  }

  /** The client (this one unless [on]) shows the document in a text control of its own; its id once the host has bound an editor to it. */
  fun openTextControl(document: PatchEngineDocumentSynchronizer, on: ThinClient.Connection = connection, clientId: ClientId = client.clientId): TextControlId {
    // A random id makes each call a new text control, even for the same document.
    val id = KernelAwareTextControlId(UUID.randomUUID().toString(), document.documentId, 1, TextControlLocation.Diff, clientId.value, TestHost.project.getRdProjectId())
    val model = PatchEngineTextControlModel(null, CreationSide.Backend, emptyArray(), manualBind = false)
    on.act { it.documentsOperationModel.documents[document.documentId]!!.textControls[id] = model }
    // Returns only once the host reports the control ready for its events.
    TestHost.waitFor("the text control bound") { model.backendReadyForEvents.value.takeIf { it } }
    return id
  }

  /** Writes the project's file [name] with [text] and opens it on the client in a composite; see [ThinClient.Connection.openInEditor]. */
  fun openInEditor(name: String, text: String): Triple<RdFileId, RdFileEditorId, TextControlId> = connection.openInEditor(name, text)

  /**
   * Reading the connection first connects the client when needed; the session appears on the host
   * only after that.
   */
  val session: ClientAppSession
    get() = connection.let { TestHost.waitFor("the client's session") { ClientSessionsManager.getAppSession(client.clientId) } }
}

/** Writes the project's file [name] with [text] and opens it on the client in a composite; its id, its one text editor's id and text control. */
fun ThinClient.Connection.openInEditor(name: String, text: String): Triple<RdFileId, RdFileEditorId, TextControlId> {
  // The project has to be set up for this connection before the host can find the file or open it.
  TestHost.loadProject(this)
  val path = Path.of(TestHost.project.basePath!!, name)
  Files.writeString(path, text)
  val fileId = act { it.vfsModel.findFile.sync(RdFindFileParams(null, path.toString(), false, false))!!.fileId }
  val fileEditors = act { TestHost.solution(it).fileEditorsModel }
  // The cast fails unless the host opened the composite.
  val compositeId = (fileEditors.requestComposite.sync(RequestCompositeQuery(fileId, null)) as SuccessfulRequestComposite).compositeId
  // The composite has to hold exactly one editor; single throws on none or several.
  val (fileEditorId, editorModel) = act { fileEditors.composites[compositeId]!!.editors.single() }
  return Triple(fileId, fileEditorId, (editorModel as TextEditorModel).textControlId)
}

/**
 * Shared by all connections, so request ids never repeat within a run and start at 1.
 */
private val requestIds = AtomicLong()
/** The retry timestamp each connection's requests carry: the one of the last retry the host asked for. */
private val retryTimestamps = ConcurrentHashMap<ThinClient.Connection, RdRetryTimestamp>()

/** Sends [requests] as the client, as one set, and waits for the host's answer to the set. */
fun ThinClient.Connection.execute(vararg requests: RdRequest): List<RdResponse> =
  send(requests.toList(), retryTimestamps[this] ?: RdRetryTimestamp(0, 0), 20) ?: throw AssertionError("The host did not answer ${requests.toList()}")

/** Sends the requests as one set carrying [retryTimestamp]; null when the host does not answer within [seconds]. */
fun ThinClient.Connection.send(requests: List<RdRequest>, retryTimestamp: RdRetryTimestamp, seconds: Long): List<RdResponse>? {
  // All requests of the set carry the same timestamp; ids only grow, so the last holder has the
  // highest id of the set.
  val holders = requests.map { RdRequestHolder(it, requestIds.incrementAndGet(), retryTimestamp) }
  val answered = CompletableFuture<List<RdResponse>>()
  val listening = LifetimeDefinition()
  try {
    act { protocol ->
      val model = protocol.documentsOperationModel.requestResponseModel
      // The host's answer to this set is the one carrying the last request's id; listening starts
      // before the requests go, so a fast answer is not missed.
      model.responsesWithTime.advise(listening) { if (it.responses.any { r -> r.requestId == holders.last().requestId }) answered.complete(it.responses) }
      // The send time is in nanoseconds, made from milliseconds: 5 ms gives 5_000_000.
      model.requestsWithTime.fire(RdRequests(holders, System.currentTimeMillis() * 1_000_000))
    }
    // A timeout gives null instead of an exception; the finally block still ends the listening.
    val responses = try { answered.get(seconds, TimeUnit.SECONDS) } catch (_: TimeoutException) { return null }
    // A retry response replaces the connection's stored timestamp, so the next execute carries it.
    return responses.onEach { if (it is RdRetryResponse) retryTimestamps[this] = it.retryTimestamp }
  }
  finally {
    // Ends the subscription whether the host answered, timed out, or the call failed.
    listening.terminate()
  }
}

/** Has the host drop the client's pending requests; the client's later requests belong to the next generation. */
fun ThinClient.Connection.dropAllRequests() {
  act { it.documentsOperationModel.requestResponseModel.dropAllRequests.sync(Unit) }
  // The time goes back to 0 and the generation grows by one: a connection with no stored timestamp
  // goes to (0, 1), one at generation 1 to (0, 2).
  retryTimestamps[this] = RdRetryTimestamp(0, (retryTimestamps[this]?.generation ?: 0) + 1)
}
