/*
 * Answers the client's requestWriting call. If the session has file write access, the given ids
 * are resolved to files in that session, skipping unknown or hidden ones. ReadonlyStatusHandler is
 * then asked, for every project session, to make those files writable. Without write access, or
 * with no resolvable files, nothing happens.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.vfs.ReadonlyStatusHandler
import com.jetbrains.codeWithMe.model.UserPermissionModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.permissions.ClientPermissionManager

class WritingRequestProtocolListener : RootExtListener<UserPermissionModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: UserPermissionModel) {
    model.requestWriting.set { rdFileIds: List<RdFileId> ->
      if (!ClientPermissionManager.getInstance(session).hasFileWriteAccess()) {
        return@set
      }

      val files = rdFileIds.mapNotNull { it.fromModel(session) }
      if (files.isEmpty()) {
        return@set
      }

      session.projectSessions.forEach { clientProjectSession ->
        ReadonlyStatusHandler.getInstance(clientProjectSession.project).ensureFilesWritable(files)
      }
    }
  }
}
