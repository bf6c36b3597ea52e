package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdFileId

@Suppress("DEPRECATION")
fun VirtualFile.bind(session: ClientAppSession, sendContent: Boolean = false): RdFileId? {
  // The cast fails for sessions that are not ClientSession; a missing host service is an error
  // rather than a null result.
  val host = (session as ClientSession).getService(BackendVirtualFileSystemHost::class.java)
             ?: error("Can't find service for $session")
  return host.bindFile(this, sendContent)
}

@Suppress("DEPRECATION")
fun RdFileId.fromModel(session: ClientAppSession): VirtualFile? {
  // Same lookup as bind: non-ClientSession sessions throw, and so does a missing host.
  val host = (session as ClientSession).getService(BackendVirtualFileSystemHost::class.java)
             ?: error("Can't find service for $session")
  return host.findVirtualFile(this)
}

fun createDocumentIdFromFile(session: ClientAppSession, file: VirtualFile?): RdDocumentId? {
  // A null file or an unbindable file both give a null document id.
  val fileId = file?.bind(session) ?: return null
  return RdDocumentIdWithFileId(fileId)
}
