// Stand-in for the generated protocol models: ids of files shared with a client, file transfers and the clipboard.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import java.util.UUID

/** A file id as the client knows it; the concrete kinds are written polymorphically. */
abstract class RdFileId {
  companion object : IAbstractDeclaration<RdFileId> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdFileId =
      RdFileIdUnknown(unknownId, ByteArray(size) { buffer.readByte() })
  }
}

/** A file id of a kind this side has no marshaller for, kept as its raw bytes. */
private data class RdFileIdUnknown(val unknownId: RdId, val bytes: ByteArray) : RdFileId() {
  override fun equals(other: Any?): Boolean = other is RdFileIdUnknown && other.unknownId == unknownId && other.bytes.contentEquals(bytes)
  override fun hashCode(): Int = unknownId.hashCode() * 31 + bytes.contentHashCode()
}

data class RdFileIdNew(val backendId: Int, val frontendId: Int, val managingFsCreationTimestamp: Long) : RdFileId() {
  companion object : IMarshaller<RdFileIdNew> {
    override val _type = RdFileIdNew::class
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdFileIdNew(buffer.readInt(), buffer.readInt(), buffer.readLong())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdFileIdNew) {
      buffer.writeInt(value.backendId); buffer.writeInt(value.frontendId); buffer.writeLong(value.managingFsCreationTimestamp)
    }
  }
}

data class RdFileIdOld(val protocol: String, val path: String) : RdFileId() {
  companion object : IMarshaller<RdFileIdOld> {
    override val _type = RdFileIdOld::class
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdFileIdOld(buffer.readString(), buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdFileIdOld) {
      buffer.writeString(value.protocol); buffer.writeString(value.path)
    }
  }
}

data class RdFileIdInMem(val id: String) : RdFileId() {
  companion object : IMarshaller<RdFileIdInMem> {
    override val _type = RdFileIdInMem::class
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdFileIdInMem(buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdFileIdInMem) = buffer.writeString(value.id)
  }
}

/**
 * This stub declares no marshaller for this struct, unlike the RdFileId kinds above and unlike
 * rd-generated structs, which each carry one.
 */
data class FileTransmissionRequest(val name: String, val uuid: UUID)

/** Part of a transmitted file: the bytes from [offset] on. */
data class FileChunkRequest(val request: FileTransmissionRequest, val offset: Long)

/**
 * Files move by being read: the side that has a file offers it under its request, and the other side asks for its
 * chunks in turn. An answer is the next bytes, empty at the end of the file, or null while the file is not offered.
 */
class FileTransmissionModel : RdExtBase() {
  val readFromHost: RdCall<FileChunkRequest, ByteArray?> = bindableChild("readFromHost", RdCall())
  val readFromClient: RdCall<FileChunkRequest, ByteArray?> = bindableChild("readFromClient", RdCall())
}

val IProtocol.fileTransmissionModel: FileTransmissionModel
  get() = getOrCreateExtension(FileTransmissionModel::class) { FileTransmissionModel() }

/** A file of one side that the other side may fetch, by the id of its transfer. */
data class RemoteFileAddress(val name: String, val uuid: UUID)

class RemoteFileDownloadModel : RdExtBase() {
  val chooseTargetDirectoryAndDownloadFile: RdSignal<List<RemoteFileAddress>> = bindableChild("chooseTargetDirectoryAndDownloadFile", RdSignal())
}

val Solution.remoteFileDownloadModel: RemoteFileDownloadModel
  get() = getOrCreateExtension("remoteFileDownloadModel", RemoteFileDownloadModel::class) { RemoteFileDownloadModel() }

enum class SplitIde { Client }

/** What a clipboard holds: text, or files of the side it was copied on; [internal] when copied inside the IDE. */
data class ClipboardContent(val text: String?, val files: List<RemoteFileAddress>, val internal: Boolean)

class ClipboardModel : RdExtBase() {
  val content: RdProperty<ClipboardContent?> = bindableChild("content", RdProperty(null))
  val blockOutgoingCopy: RdProperty<Boolean> = bindableChild("blockOutgoingCopy", RdProperty(false))
}

val IProtocol.clipboardModel: ClipboardModel get() = getOrCreateExtension(ClipboardModel::class) { ClipboardModel() }
