// Stand-in for the generated protocol models: the host's files as a client reads and watches them, and extra per-file data.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.Solution

@Suppress("ArrayInDataClass")
data class RdFileProperties(
  val name: String,
  val path: String,
  val vfsTag: String,
  val isVisible: Boolean,
  val timestamp: Long,
  val modificationStamp: Long,
  val length: Long,
  val content: ByteArray?,
  val writable: Boolean,
  val fileType: FileTypeModel,
  val splitForbidden: Boolean,
)

data class FileTypeModel(val name: String, val isBinary: Boolean)

/** A file's state; no properties when the file is gone or not visible. */
data class RdFileSnapshot(val fileId: RdFileId, val properties: RdFileProperties?)

/** A request for a file by id or by path. */
data class RdFindFileParams(val id: RdFileId?, val path: String?, val sendContent: Boolean, val forceVfsRefresh: Boolean)

/** A request for a file's icon, as the given project shows it; [flags] are icon flags. */
data class RdFileIconParams(val projectId: RdProjectId?, val fileId: RdFileId, val flags: Int)

class VfsModel : RdExtBase() {
  val connected = bindableChild("connected", RdProperty(false))
  val findFile = bindableChild("findFile", RdCall<RdFindFileParams, RdFileSnapshot?>())
  val startSyncing = bindableChild("startSyncing", RdSignal<RdFileId>())
  val stopSyncing = bindableChild("stopSyncing", RdSignal<List<RdFileId>>())
  val updates = bindableChild("updates", RdSignal<RdFileSnapshot>())
  val getContent = bindableChild("getContent", RdCall<RdFileId, ByteArray>())
  val getFileIcon = bindableChild("getFileIcon", RdCall<RdFileIconParams, IconModel?>())
}

val IProtocol.vfsModel: VfsModel get() = getOrCreateExtension(VfsModel::class) { VfsModel() }

data class VirtualFileExtraDataHolder(val extensionId: String, val fileId: RdFileId, val json: String)

class VirtualFilesExtrasModel : RdExtBase() {
  val sendExtraData = bindableChild("sendExtraData", RdSignal<VirtualFileExtraDataHolder>())
}

val Solution.virtualFilesExtrasModel: VirtualFilesExtrasModel
  get() = getOrCreateExtension("virtualFilesExtrasModel", VirtualFilesExtrasModel::class) { VirtualFilesExtrasModel() }
