// Stand-in for the protocol library's IDE integration: the patch engine, which gathers the host's changes into patches for a client.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdFeatureItem
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RdRetryTimestamp
import com.jetbrains.rd.ide.model.RdScrollingRequest
import java.io.Closeable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** Collects what one patch carries: the versions it expects, its changes, the versions it produces, and its features. */
class ChangeScope {
  private val expected = LinkedHashMap<Any, RdPatchItemVersion>()
  private val updated = LinkedHashMap<Any, RdPatchItemVersion>()
  private val changes = ArrayList<RdPatchItem>()
  private val features = ArrayList<RdFeatureItem>()

  private fun key(version: RdPatchItemVersion): Any = when (version) {
    is RdPatchDocumentVersion -> version.id
    is RdPatchEditorVersion -> version.editorId
    else -> version.javaClass
  }

  /** An item is expected at the version it had before the first change of the patch. */
  fun pushExpected(version: RdPatchItemVersion) {
    val key = key(version)
    synchronized(this) { if (key !in updated) expected.putIfAbsent(key, version) }
  }

  /** The latest version of an item wins. */
  fun pushUpdated(version: RdPatchItemVersion) {
    synchronized(this) { updated[key(version)] = version }
  }

  fun pushChange(change: RdPatchItem) {
    synchronized(this) { changes.add(change) }
  }

  fun pushFeature(feature: RdFeatureItem) {
    synchronized(this) { features.add(feature) }
  }

  /** The patch gathered so far, or null when nothing was pushed. */
  fun toPatch(): RdPatch? = synchronized(this) {
    if (changes.isEmpty() && features.isEmpty() && updated.isEmpty()) null
    else RdPatch(expected.values.toList(), changes.toList(), updated.values.toList(), features.toList())
  }
}

interface PatchEngine {
  /** The scope of the open session. */
  val currentChangeScope: ChangeScope

  /**
   * Opens a session that gathers changes until it is closed, or joins the one already open. The patch goes to the
   * client when the outermost opening is closed, by its token or by [closeCurrentSession].
   */
  fun openAccumulatingSession(
    isUser: Boolean,
    name: String,
    changeReason: ChangeReason,
    commandClass: Class<*>? = null,
    initiator: ClientSession? = null,
  ): RdPatchEngine.ChangeAccumulatingSessionToken

  /** Closes one opening of the open session, for openings that keep no token. */
  fun closeCurrentSession(reason: String)

  /** Suspends until no session is open. */
  suspend fun awaitNoPatches()
}

interface PatchEngineHost {
  val engine: PatchEngine
}

/** The patch engine of one client, sending each finished patch through [sender]. */
class RdPatchEngine(val session: ClientAppSession, private val sender: (RdPatchWithMetadata) -> Unit) : PatchEngine {
  /** Changes gathered for one patch; [isRecording] sessions hand their patch back instead of sending it. */
  inner class ChangeAccumulatingSession internal constructor(val name: String, val changeReason: ChangeReason, internal val isRecording: Boolean) {
    val changeScope: ChangeScope = ChangeScope()
    internal var openings = 1
    private val completion = CompletableDeferred<Unit>()

    internal fun complete() {
      completion.complete(Unit)
    }

    suspend fun awaitCompleted() {
      completion.await()
    }
  }

  /** One opening of a session; closing it more than once counts once. */
  inner class ChangeAccumulatingSessionToken internal constructor(val session: ChangeAccumulatingSession) : Closeable {
    private var closed = false

    override fun close() {
      val shouldClose = synchronized(this) { !closed.also { closed = true } }
      if (shouldClose) release(session)
    }
  }

  private val sessionFlow = MutableStateFlow<ChangeAccumulatingSession?>(null)

  val currentSession: ChangeAccumulatingSession? get() = sessionFlow.value

  override val currentChangeScope: ChangeScope
    get() = (currentSession ?: error("No open change session in the patch engine of ${session.clientId}")).changeScope

  override fun openAccumulatingSession(isUser: Boolean, name: String, changeReason: ChangeReason, commandClass: Class<*>?,
                                       initiator: ClientSession?): ChangeAccumulatingSessionToken =
    ChangeAccumulatingSessionToken(open(name, changeReason, false))

  private fun open(name: String, changeReason: ChangeReason, isRecording: Boolean): ChangeAccumulatingSession = synchronized(this) {
    currentSession?.also { it.openings++ } ?: ChangeAccumulatingSession(name, changeReason, isRecording).also { sessionFlow.value = it }
  }

  override fun closeCurrentSession(reason: String) {
    currentSession?.let { release(it) }
  }

  /** Closes one opening of [accumulating]; returns its patch when that was the last opening of a recording session. */
  private fun release(accumulating: ChangeAccumulatingSession): RdPatch? {
    synchronized(this) {
      if (accumulating.openings == 0 || --accumulating.openings > 0) return null
      if (sessionFlow.value === accumulating) sessionFlow.value = null
    }
    val patch = accumulating.changeScope.toPatch()
    if (!accumulating.isRecording && patch != null) sender(RdPatchWithMetadata(patch))
    accumulating.complete()
    return if (accumulating.isRecording) patch else null
  }

  override suspend fun awaitNoPatches() {
    sessionFlow.first { it == null }
  }

  /** Runs [block] in a session of its own and hands back the patch it made; when a session is open already, the
   * changes join that one and nothing is handed back. */
  internal suspend fun record(name: String, block: suspend ChangeScope.() -> Unit): RdPatch? {
    val accumulating = open(name, ChangeReason.OTHER, true)
    try {
      accumulating.changeScope.block()
    }
    catch (e: Throwable) {
      release(accumulating)
      throw e
    }
    return release(accumulating)
  }
}

/** The patch of the changes [block] makes, to answer a client's request with; empty when they joined an open session. */
suspend fun PatchEngine.recordChanges(name: String, block: suspend ChangeScope.() -> Unit): RdPatch =
  (this as RdPatchEngine).record(name, block) ?: RdPatch(emptyList(), emptyList(), emptyList(), emptyList())

/** Whether the change moves its editor to a new version; a scrolling request leaves the version as it is. */
fun RdEditorChange.updatingChange(oldVersion: RdEditorVersion, newVersion: RdEditorVersion): Boolean =
  this !is RdScrollingRequest && oldVersion != newVersion

/** The request cannot be done at all. */
open class PatchEngineFailedException(message: String) : RuntimeException(message)

/** The request names an editor that was closed a moment ago. */
class PatchEngineRecentlyRemovedEditorException(message: String) : PatchEngineFailedException(message)

/** The request was made against other versions than the host's; the client rebases and sends it again. */
class PatchEngineRetryException(message: String) : RuntimeException(message)

fun patchEngineFail(message: String): Nothing = throw PatchEngineFailedException(message)

fun patchEngineRetry(message: String): Nothing = throw PatchEngineRetryException(message)

fun patchEngineNoAction(actionId: String): Nothing = throw PatchEngineFailedException("Action '$actionId' is not found")

/** Orders retries: a new generation (all requests dropped) outranks any timestamp of an older one. */
data class PatchEngineRetryTimestampWithGeneration(val timestamp: Long, val generation: Long) :
  Comparable<PatchEngineRetryTimestampWithGeneration> {
  override fun compareTo(other: PatchEngineRetryTimestampWithGeneration): Int =
    compareValuesBy(this, other, { it.generation }, { it.timestamp })

  fun incrementTimestamp(): PatchEngineRetryTimestampWithGeneration = copy(timestamp = timestamp + 1)

  fun incrementGeneration(): PatchEngineRetryTimestampWithGeneration = PatchEngineRetryTimestampWithGeneration(0, generation + 1)

  fun toModel(): RdRetryTimestamp = RdRetryTimestamp(timestamp, generation)
}

fun RdRetryTimestamp.fromModel(): PatchEngineRetryTimestampWithGeneration = PatchEngineRetryTimestampWithGeneration(timestamp, generation)
