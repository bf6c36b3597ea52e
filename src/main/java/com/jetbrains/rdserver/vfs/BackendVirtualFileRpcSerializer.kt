/*
 * Lets VirtualFile values cross RPC as their RdFileId. Serializing binds the file to the current
 * client session, which also sends its snapshot, and yields null for a hidden file. Deserializing
 * resolves the id in that same session and yields null when the id is unknown or the file is
 * hidden.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import fleet.openmap.SerializedValue

class BackendVirtualFileRpcSerializer : CustomTypeRpcSerializer<VirtualFile>(VirtualFile::class) {
  override fun serialize(file: VirtualFile): SerializedValue? {
    val rdFileId = file.bind(ClientSessionsUtil.getCurrentSession(application)) ?: return null
    return SerializedValue.fromDeserializedValue(rdFileId, BackendRdFileIdSerializer)
  }

  override fun deserialize(value: SerializedValue): VirtualFile? {
    val fileId = value[BackendRdFileIdSerializer]
    val session = ClientSessionsUtil.getCurrentSession(application)
    return fileId.fromModel(session)
  }
}
