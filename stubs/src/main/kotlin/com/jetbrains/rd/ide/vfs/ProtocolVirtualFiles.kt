// Stand-in for the protocol library's IDE integration: virtual files that stand for files of the protocol.
package com.jetbrains.rd.ide.vfs

import com.jetbrains.rd.ide.model.RdFileId

/** A file known to the client by [fileId]. */
interface IProtocolVirtualFile {
  val fileId: RdFileId
}
