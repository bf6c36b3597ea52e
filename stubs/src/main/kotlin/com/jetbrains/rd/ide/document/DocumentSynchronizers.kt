// Stand-in for the protocol library's IDE integration: keeps a document and its client's copy in step, with versions.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModelBase
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap

/** A change of a document's text, and the version it makes; a [isSnapshot] change carries the whole text. */
class DocumentTextChange(
  documentId: RdDocumentId,
  val offset: Int,
  val oldText: String,
  val newText: String,
  val version: RdDocumentVersion,
  val isSnapshot: Boolean = false,
) : RdDocumentChangeBase(documentId) {
  override fun toString(): String = "DocumentTextChange(${documentId.toDebugString()}, $offset, '$oldText' -> '$newText', $version)"
}

/** The version a document is at after [value] changes, with the hash of its [text]. */
internal fun documentVersion(value: Int, text: CharSequence): RdDocumentVersion = RdDocumentVersion(value, text.toString().hashCode().toLong())

/**
 * The host's side of a shared document: knows its version, remembers its recent changes so that offsets of older
 * versions can be moved to the current text, and applies the changes the client makes.
 */
abstract class DocumentSynchronizer(
  val documentLifetime: Lifetime,
  val document: Document,
  val documentId: RdDocumentId,
  val modelDocument: RdDocumentModel,
) {
  private class Edit(val fromVersion: Int, val offset: Int, val oldLength: Int, val newLength: Int)

  private val edits = ArrayDeque<Edit>()

  /** True while a change of the client is applied, so that it is not sent back. */
  var isReceivingChange: Boolean = false
    private set

  abstract val version: AbstractDocumentVersion

  protected abstract val versionValue: Int

  /** Remembers a change made at [versionValue]; the oldest are forgotten. */
  protected fun recordEdit(offset: Int, oldLength: Int, newLength: Int) {
    synchronized(edits) {
      edits.addLast(Edit(versionValue, offset, oldLength, newLength))
      if (edits.size > MAX_EDITS) edits.removeFirst()
    }
  }

  protected fun forgetEdits() {
    synchronized(edits) { edits.clear() }
  }

  protected fun <T> receiving(action: () -> T): T {
    isReceivingChange = true
    try {
      return action()
    }
    finally {
      isReceivingChange = false
    }
  }

  fun createRangeShifter(): IDocumentRangeShifter = object : IDocumentRangeShifter {
    override fun shiftOnePoint(version: AbstractDocumentVersion, offset: Int, stickToRight: Boolean): Int {
      val from = (version as? RdDocumentVersion)?.value ?: return -1
      val later = synchronized(edits) {
        if (from > versionValue || (from < versionValue && edits.firstOrNull()?.let { it.fromVersion > from } != false)) return -1
        edits.filter { it.fromVersion >= from }
      }
      var result = offset
      for (edit in later) {
        val end = edit.offset + edit.oldLength
        result = when {
          result < edit.offset -> result
          result == edit.offset && (edit.oldLength > 0 || !stickToRight) -> result
          result == edit.offset -> result + edit.newLength
          result < end -> return -1
          else -> result + edit.newLength - edit.oldLength
        }
      }
      return result
    }

    override fun shiftRange(version: AbstractDocumentVersion, range: TextRange, allowInnerModifications: Boolean, greedyToLeft: Boolean,
                            greedyToRight: Boolean): TextRange? {
      val start = shiftOnePoint(version, range.startOffset, !greedyToLeft)
      val end = shiftOnePoint(version, range.endOffset, greedyToRight)
      if (start < 0 || end < start) return null
      if (!allowInnerModifications && end - start != range.length) return null
      return TextRange(start, end)
    }
  }

  private companion object {
    const val MAX_EDITS = 1000
  }
}

/**
 * A document synchronizer that sends the host's changes of the document to the client through the patch [engine],
 * each expecting the version before it and producing the next, and applies the client's [DocumentTextChange]s.
 */
class PatchEngineDocumentSynchronizer(
  documentLifetime: Lifetime,
  val appSession: ClientAppSession,
  private val engine: PatchEngine,
  document: Document,
  documentId: RdDocumentId,
  modelDocument: RdDocumentModel,
  private val uniqueId: String?,
) : DocumentSynchronizer(documentLifetime, document, documentId, modelDocument) {
  @Volatile
  override var version: RdDocumentVersion = documentVersion(0, document.charsSequence)
    private set

  override val versionValue: Int get() = version.value

  /** The last version the client reported for the document. */
  @Volatile
  var lastKnownVersion: RdDocumentVersion? = null
    private set

  val uniqueIdOrBlank: String get() = uniqueId.orEmpty()

  init {
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        if (!isReceivingChange) sendLocalChange(event)
      }
    }, documentLifetime.createNestedDisposable("PatchEngineDocumentSynchronizer"))
  }

  private fun sendLocalChange(event: DocumentEvent) {
    val oldVersion = version
    recordEdit(event.offset, event.oldLength, event.newLength)
    val newVersion = documentVersion(oldVersion.value + 1, document.charsSequence)
    version = newVersion
    send(DocumentTextChange(documentId, event.offset, event.oldFragment.toString(), event.newFragment.toString(), newVersion), oldVersion,
         ChangeReason.DOCUMENT_CHANGE)
  }

  private fun send(change: DocumentTextChange, oldVersion: RdDocumentVersion, reason: ChangeReason) {
    engine.openAccumulatingSession(true, "Document change of ${documentId.toDebugString()}", reason).use {
      with(it.session.changeScope) {
        pushExpected(RdPatchDocumentVersion(oldVersion, uniqueIdOrBlank, documentId))
        pushChange(change)
        pushUpdated(RdPatchDocumentVersion(change.version, uniqueIdOrBlank, documentId))
      }
    }
  }

  /** Sends the whole text, for a client that lost its copy; the version stays as it is. */
  fun sendInitialTextChange() {
    val text = document.text
    send(DocumentTextChange(documentId, 0, "", text, version, isSnapshot = true), version, ChangeReason.INIT)
  }

  /** Applies a change the client made, and takes the version it brings. */
  fun receiveDocumentChange(step: RdDocumentChangeBase) {
    val change = step as? DocumentTextChange ?: error("Unexpected document change: ${step.javaClass.name}")
    receiving {
      if (change.isSnapshot) {
        forgetEdits()
        document.setText(change.newText)
      }
      else {
        recordEdit(change.offset, change.oldText.length, change.newText.length)
        document.replaceString(change.offset, change.offset + change.oldText.length, change.newText)
      }
    }
    version = change.version
    lastKnownVersion = change.version
  }

  fun updateLastKnownVersion(newVersion: RdDocumentVersion) {
    lastKnownVersion = newVersion
  }
}

fun RdDocumentId.toDebugString(): String = when (this) {
  is RdDocumentIdWithFileId -> "document of $fileId"
  else -> toString()
}

/** The markup models the client keeps for the document, by project. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val RdDocumentModel.markups: IMutableViewableMap<RdMarkupKey, RdMarkupModelBase> get() = markups

/** Scrolls so that the primary caret can be seen. */
fun Editor.adjustScrollPosition() {
  scrollingModel.scrollTo(offsetToLogicalPosition(caretModel.offset), ScrollType.MAKE_VISIBLE)
}
