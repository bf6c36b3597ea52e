// Stand-in for the protocol library's IDE integration: caret states of editors, their versions, and text control extensions.
package com.jetbrains.rd.ide.editor

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.CaretState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.CrumbSession
import com.jetbrains.rd.ide.model.CrumbsTextControlExtension
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.HeaderComponentExtension
import com.jetbrains.rd.ide.model.KernelAwareTextControlId
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretId
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.SelectionRange
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.document.toDebugString
import java.util.concurrent.atomic.AtomicLong

val initialEditorVersion: RdEditorVersion = RdEditorVersion(0)

/** The version of an editor's caret state, one step per state sent or received. */
class EditorVersionHolder(initial: RdEditorVersion) {
  @Volatile
  var version: RdEditorVersion = initial
    private set

  /** The caret state of the latest step. */
  @Volatile
  var state: RdCaretState? = null
    private set

  /** Moves to the next version for [newState]; answers the version before and after. */
  fun incrementVersion(newState: RdCaretState): Pair<RdEditorVersion, RdEditorVersion> = synchronized(this) {
    val old = version
    version = RdEditorVersion(old.caretModelVersion + 1)
    state = newState
    old to version
  }
}

private val CARET_ID = Key.create<RdCaretId>("rd.caret.id")
private val unnamedCarets = AtomicLong()

fun Caret.setId(id: RdCaretId) = putUserData(CARET_ID, id)

/** Carets that were never named get a host id of their own, below zero so as not to meet the editor's own. */
private val Caret.rdId: RdCaretId
  get() = getUserData(CARET_ID) ?: RdCaretId(false, -unnamedCarets.incrementAndGet()).also { setId(it) }

private fun offsetModel(offset: Int) = DocOffsetAndVirtualModel(offset, 0)

/** The carets and selections of [caretModel], as the protocol carries them. */
fun createModelCaretState(caretModel: CaretModel, documentVersion: RdDocumentVersion): RdCaretState =
  RdCaretState(
    caretModel.primaryCaret.rdId,
    caretModel.allCarets.map { RdCaret(it.rdId, offsetModel(it.offset), SelectionRange(offsetModel(it.selectionStart), offsetModel(it.selectionEnd))) },
    documentVersion,
  )

/** Gives [editor] the carets and selections of [state], with their ids; the primary caret is the editor's last. */
fun applyStateTo(state: RdCaretState, editor: Editor) {
  val (primary, others) = state.carets.partition { it.id == state.primaryCaretId }
  val ordered = others + primary
  val length = editor.document.textLength
  fun position(model: DocOffsetAndVirtualModel) = editor.offsetToLogicalPosition(model.offset.coerceIn(0, length))
  editor.caretModel.setCaretsAndSelections(ordered.map { CaretState(position(it.position), position(it.selection.start), position(it.selection.end)) })
  editor.caretModel.allCarets.zip(ordered).forEach { (caret, model) -> caret.setId(model.id) }
}

/** Reports a caret state that a change expected and the host does not have. */
fun Logger.assertSameCaretState(expected: RdCaretState, actual: RdCaretState) {
  if (expected.computeHash() != actual.computeHash()) {
    error("Caret state mismatch: expected ${expected.toDebugString()}, actual ${actual.toDebugString()}")
  }
}

/** A hash of the carets' places and selections, the same on both sides for the same state. */
fun RdCaretState.computeHash(): Int =
  carets.fold(primaryCaretId.hashCode()) { hash, caret ->
    31 * hash + listOf(caret.id, caret.position, caret.selection.start, caret.selection.end).hashCode()
  }

fun RdCaretState.toDebugString(): String =
  carets.joinToString(prefix = "[", postfix = "] at ${documentVersion.value}") {
    val primary = if (it.id == primaryCaretId) "*" else ""
    "$primary${it.id.number}:${it.position.offset}(${it.selection.start.offset}-${it.selection.end.offset})"
  }

fun TextControlId.toDebugString(): String {
  val kernelId = (this as? KernelAwareTextControlId)?.kernelEditorId?.let { " $it" } ?: ""
  return "TextControl($kind#$tabIndex$kernelId of ${documentId.toDebugString()}, client $clientId, project ${projectId?.value})"
}

fun RdFileEditorCompositeId.toDebugString(): String = "Composite#$index of $fileId, client $clientId, project ${projectId?.value}"

fun RdFileEditorId.toDebugString(): String = "FileEditor($providerId#$index in ${compositeId.toDebugString()})"

private val TextControlModel.crumbs: CrumbsTextControlExtension?
  get() = extensions.filterIsInstance<CrumbsTextControlExtension>().firstOrNull()

/** Whether breadcrumbs can be shown; null when the text control has no breadcrumbs. */
val TextControlModel.areCrumbsAvailable: RdProperty<Boolean>? get() = crumbs?.areCrumbsAvailable

val TextControlModel.crumbsSession: RdProperty<CrumbSession?>? get() = crumbs?.crumbsSession

/** The markup model the client keeps for the text control. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val TextControlModel.markup: com.jetbrains.rd.framework.impl.RdOptionalProperty<com.jetbrains.rd.ide.model.RdMarkupModelBase> get() = markup

val TextControlModel.headerComponentExtension: HeaderComponentExtension
  get() = getOrCreateExtension("headerComponentExtension", HeaderComponentExtension::class) { HeaderComponentExtension() }
