// Stand-in for the protocol library's IDE integration: commands, file editors and the documents undo works on, to and from their protocol models.
package com.jetbrains.rd.platform.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdCmdItemVersion
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchCmdBase
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.model.RdPatchCmdStart
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.platform.toProjectOrNull

/** A command's id in the protocol is the side it ran on, [separator], and its number on that side. */
abstract class RdCmdModelSupport(private val separator: String) {
  abstract fun fileEditorToId(fileEditor: FileEditor): RdFileEditorId?

  abstract fun findFileEditorById(fileEditorId: RdFileEditorId): FileEditor?

  abstract fun RdFileId.fromModel(): VirtualFile?

  abstract fun VirtualFile.toModel(): RdFileId?

  /** A document of an editor, with the id of its file. */
  data class DocRefWithId(val fileId: RdFileId, val docRef: DocumentReference)

  fun RdFileEditorId?.fromModel(): FileEditor? = this?.let(::findFileEditorById)

  fun RdProjectId.fromModel(): Project? = toProjectOrNull()

  /** The documents that undo in [fileEditor] works on: the text editor's document, when it has a file. */
  fun getDocRefs(fileEditor: FileEditor?): List<DocRefWithId> {
    val document = (fileEditor as? TextEditor)?.editor?.document ?: return emptyList()
    val file = FileDocumentManager.getInstance().getFile(document) ?: return emptyList()
    val fileId = file.toModel() ?: return emptyList()
    return listOf(DocRefWithId(fileId, object : DocumentReference {
      override val document: Document = document
      override val file: VirtualFile = file
      override fun toString(): String = "DocumentReference(${file.path})"
    }))
  }

  fun getCmdVersion(version: RdCmdItemVersion): Long = version.commandId

  private fun cmdId(event: CmdEvent): String = "${ClientId.current.value}$separator${event.id}"

  fun CmdEvent.getPatchCmdStart(): RdPatchCmdStart = RdPatchCmdStart(cmdId(this), name, project?.getRdProjectId())

  fun CmdEvent.getPatchCmdFinish(): RdPatchCmdFinish = RdPatchCmdFinish(cmdId(this), name, project?.getRdProjectId())

  /** The command event of a start or finish that came from the other side. */
  fun RdPatchCmdBase.toCmdEvent(): CmdEvent =
    CmdEvent(cmdId.substringAfterLast(separator).toLongOrNull() ?: cmdId.hashCode().toLong(), name, projectId?.toProjectOrNull())

  private inline fun <reified T : RdPatchCmdBase> RdPatch.command(): CmdEvent? =
    changes.filterIsInstance<RdCmdItem>().map { it.descriptor }.filterIsInstance<T>().firstOrNull()?.toCmdEvent()

  fun getCmdStartEvent(patch: RdPatch): CmdEvent? = patch.command<RdPatchCmdStart>()

  fun getCmdFinishEvent(patch: RdPatch): CmdEvent? = patch.command<RdPatchCmdFinish>()
}
