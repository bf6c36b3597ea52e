// Stand-in for the generated protocol models: documents shared with a client, their ids, versions and text controls.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdSet
import com.jetbrains.rd.framework.impl.RdSignal

/** A document id as the client knows it; the concrete kinds are written polymorphically. */
abstract class RdDocumentId {
  companion object : IAbstractDeclaration<RdDocumentId> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdDocumentId =
      RdDocumentIdUnknown(unknownId, ByteArray(size) { buffer.readByte() })
  }
}

private data class RdDocumentIdUnknown(val unknownId: RdId, val bytes: ByteArray) : RdDocumentId() {
  override fun equals(other: Any?): Boolean = other is RdDocumentIdUnknown && other.unknownId == unknownId && other.bytes.contentEquals(bytes)
  override fun hashCode(): Int = unknownId.hashCode() * 31 + bytes.contentHashCode()
}

data class RdDocumentIdWithFileId(val fileId: RdFileId) : RdDocumentId() {
  companion object : IMarshaller<RdDocumentIdWithFileId> {
    override val _type = RdDocumentIdWithFileId::class
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RdDocumentIdWithFileId(ctx.serializers.readPolymorphic(ctx, buffer, RdFileId))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdDocumentIdWithFileId) =
      ctx.serializers.writePolymorphic(ctx, buffer, value.fileId)
  }
}

abstract class AbstractDocumentVersion

data class RdDocumentVersion(val value: Int, val hash: Long) : AbstractDocumentVersion()

data class RdTextRange(val startOffset: Int, val endOffset: Int)

data class DocOffsetAndVirtualModel(val offset: Int, val virtualOffset: Int)

data class SelectionRange(val start: DocOffsetAndVirtualModel, val end: DocOffsetAndVirtualModel)

data class SelectionVersion(val version: Int)

data class SelectionRangeWithVersion(val range: SelectionRange, val version: SelectionVersion)

/** Something a document carries to the client along with its text. */
abstract class DocumentExtension

data class FrontendDocumentIdDocumentExtension(val frontendDocumentId: String) : DocumentExtension()

class RdDocumentModel(val extensions: List<DocumentExtension>) : RdBindableBase() {
  val textControls: RdMap<TextControlId, TextControlModel> = bindableChild("textControls", RdMap())
  val markups: RdMap<RdMarkupKey, RdMarkupModelBase> = bindableChild("markups", RdMap())
}

data class VersionedText(val text: String, val version: RdDocumentVersion)

data class VersionedCarets(val carets: RdCaretState, val version: RdEditorVersion)

data class VersionedEditorState(val text: VersionedText, val carets: VersionedCarets)

class DocumentsOperationModel : RdExtBase() {
  val documents: RdMap<RdDocumentId, RdDocumentModel> = bindableChild("documents", RdMap())
  val keepAliveDocumentIds: RdSet<RdDocumentId> = bindableChild("keepAliveDocumentIds", RdSet())
  val hostReleasedEditor: RdSignal<TextControlId> = bindableChild("hostReleasedEditor", RdSignal())
  val getDocumentText: RdCall<RdDocumentId, VersionedText> = bindableChild("getDocumentText", RdCall())
  val getEditorCaretState: RdCall<TextControlId, VersionedCarets> = bindableChild("getEditorCaretState", RdCall())
  val getEditorState: RdCall<TextControlId, VersionedEditorState> = bindableChild("getEditorState", RdCall())
}

val IProtocol.documentsOperationModel: DocumentsOperationModel
  get() = getOrCreateExtension(DocumentsOperationModel::class) { DocumentsOperationModel() }
