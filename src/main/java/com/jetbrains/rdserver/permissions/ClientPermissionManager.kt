/*
 * Holds one client's current permission model and answers access checks from it. Owners start with
 * full access, and other clients start read-only. Only a guest then follows the access-level map
 * of the protocol's user permission model, publishing each real change on the listener topic,
 * until dispose ends the subscription. File checks combine the model with excluded paths and the
 * visibility extensions.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.codeWithMe.model.getUserPermissionModel
import com.jetbrains.rd.actions.AccessLevelMarker
import com.jetbrains.rd.actions.getTypeName
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.permissions.impl.PermissionVisibility
import java.nio.file.Path

/**
 * The permissions of one client. The local session and the controller have full access; a guest has
 * what the host's side sets in the protocol's user permission model, read-only where it grants nothing.
 */
class ClientPermissionManager(private val session: ClientAppSession) : Disposable {
  private val lifetime = LifetimeDefinition()

  /**
   * Volatile so that checks made on other threads see a model replaced in the advise callback.
   */
  @Volatile
  var permissions: PermissionModel = if (session.isOwner) PermissionModel.FULL_ACCESS else PermissionModel.READONLY
    private set

  init {
    if (session.isGuest) {
      val model = session.protocol.getUserPermissionModel()
      val accessLevels = model.accessLevels
      accessLevels.advise(lifetime) {
        // A guest's own writes are turned back: its levels come from the host's side alone.
        if (!accessLevels.isLocalChange) return@advise permissions.writeTo(model)
        val old = permissions
        // Each level is read by its type name; a missing key, or an index outside the enum such as
        // 7 for three values, keeps the old level.
        val new = PermissionModel.create(
          fileAccess = accessLevels.level(FileAccessLevel.values(), old.fileAccess),
          terminalAccess = accessLevels.level(TerminalAccessLevel.values(), old.terminalAccess),
          runAccess = accessLevels.level(RunAccessLevel.values(), old.runAccess),
          toolWindowAccess = accessLevels.level(ToolWindowAccessLevel.values(), old.toolWindowAccess),
        )
        // Only a real change replaces the model and notifies listeners.
        if (!new.equal(old)) {
          permissions = new
          ApplicationManager.getApplication().messageBus.syncPublisher(ClientPermissionListener.TOPIC).permissionsChanged(session, old, new)
        }
      }
    }
  }

  private fun <T> Map<String, Int>.level(values: Array<T>, current: T): T where T : Enum<T>, T : AccessLevelMarker =
    get(current.getTypeName())?.let { values.getOrNull(it) } ?: current

  val fileAccess: FileAccessLevel get() = permissions.fileAccess
  val terminalAccess: TerminalAccessLevel get() = permissions.terminalAccess
  val runAccess: RunAccessLevel get() = permissions.runAccess
  val toolWindowAccess: ToolWindowAccessLevel get() = permissions.toolWindowAccess

  /**
   * Compared with the model's own equal, not by reference.
   */
  fun hasFullAccess(): Boolean = permissions.equal(PermissionModel.FULL_ACCESS)

  /**
   * Only FullAccess allows writing files; every lower level reads at most.
   */
  fun hasFileWriteAccess(): Boolean = fileAccess == FileAccessLevel.FullAccess

  fun hasStatusBarWidgetAccess(): Boolean = toolWindowAccess != ToolWindowAccessLevel.Disabled

  /** Owners see every file; a guest sees what some project's visibility rule shows and is not excluded. */
  fun isVisible(file: VirtualFile): Boolean {
    if (session.isOwner) return true
    // Excluded paths are checked by path prefix before any rule, so exclusion wins over every
    // visibility extension.
    if (permissions.excludedFiles.any { Path.of(file.path).startsWith(it) }) return false
    // Visible when any extension shows the file in any of the client's projects; with no project
    // sessions, nothing is visible.
    return session.projectSessions.any { projectSession -> PermissionVisibility.EP.extensionList.any { it.isVisible(projectSession, file) } }
  }

  fun isWritable(file: VirtualFile): Boolean = hasFileWriteAccess() && isVisible(file)

  fun isWritable(document: Document): Boolean =
    FileDocumentManager.getInstance().getFile(document)?.let { isWritable(it) } ?: hasFileWriteAccess()

  override fun dispose() {
    // Ends the access-level subscription; after that, a guest's model no longer changes.
    lifetime.terminate()
  }

  companion object {
    /**
     * Throws when the session has no such service.
     */
    fun getInstance(session: ClientAppSession): ClientPermissionManager =
      session.getService(ClientPermissionManager::class.java) ?: error("Can't find service for $session")

    fun getInstance(session: ClientProjectSession): ClientPermissionManager = getInstance(session.appSession)
  }
}
