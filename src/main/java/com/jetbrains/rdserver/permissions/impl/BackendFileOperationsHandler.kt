/*
 * Intercepts local file operations (delete, move, copy, rename, create file or directory) and
 * gates each one on the current client session's permissions. Every override hands the file and a
 * lazily built action name to assertAccess. When the session has write access and can see the
 * file, false is returned so the regular operation goes ahead. Otherwise the client is notified
 * and an exception aborts the operation.
 */
package com.jetbrains.rdserver.permissions.impl

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.vfs.LocalFileOperationsHandler
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.impl.FakeVirtualFile
import com.intellij.util.application
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.ui.notification.notifyClient

class BackendFileOperationsHandler : LocalFileOperationsHandler {

  override fun delete(file: VirtualFile): Boolean {
    return assertAccess(file) { "Delete" }
  }

  override fun move(file: VirtualFile, toDir: VirtualFile): Boolean {
    return assertAccess(file) { "Move" }
  }

  override fun copyFile(file: VirtualFile, toDir: VirtualFile, copyName: String): Boolean {
    return assertAccess(file) { "Copy" }
  }

  override fun rename(file: VirtualFile, newName: String): Boolean {
    return assertAccess(file) { "Rename" }
  }

  /**
   * The target does not exist yet, so a FakeVirtualFile for dir/name stands for the path the new
   * item would get, and visibility is judged on that path.
   */
  override fun createFile(dir: VirtualFile, name: String): Boolean {
    return assertAccess(FakeVirtualFile(dir, name)) { "Create File" }
  }

  override fun createDirectory(dir: VirtualFile, name: String): Boolean {
    return assertAccess(FakeVirtualFile(dir, name)) { "Create Directory" }
  }

  /**
   * The name lambda is only invoked on the denial path, where the notification title needs it.
   */
  private fun assertAccess(file: VirtualFile, actionPresentableName: () -> String): Boolean {
    val clientSession = ClientSessionsUtil.getCurrentSession(application)
    val permissionManager = ClientPermissionManager.getInstance(clientSession)

    // Both checks must pass: general write access alone is not enough if the file is hidden from
    // this client.
    if (permissionManager.hasFileWriteAccess() && permissionManager.isVisible(file)) {
      return false
    }

    Notification(
      "RDCT PermissionManager",
      SplitBackendBundle.message("notification.title.can.not.execute.action", actionPresentableName()),
      SplitBackendBundle.message("notification.content.you.do.not.have.write.permissions"),
      NotificationType.INFORMATION
    ).notifyClient(clientSession)

    // Throwing rather than returning true stops the caller's operation outright; the message
    // repeats the notification content.
    throw Exception(SplitBackendBundle.message("notification.content.you.do.not.have.write.permissions"))
  }
}
