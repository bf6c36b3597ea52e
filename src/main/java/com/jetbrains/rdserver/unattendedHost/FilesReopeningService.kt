/*
 * Saves, per project, the editor tabs a controller client had open (URL, selection, pin, caret
 * offset) and restores them when a controller session starts. A session listener routes each new
 * project session: controller sessions go to onControllerConnected, and any other session only
 * sets its editorsOpened flag. For a controller, a coroutine on the EDT under the controller's
 * ClientId waits for the protocol VFS connection, reopens the saved files unless a registry key
 * disables it, and moves host-opened editors to the controller. It then marks editors opened and
 * snapshots the state. After that, editor events keep the snapshot current until the session's
 * lifetime ends or a solution close signal arrives.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.codeWithMe.clientIdContextElement
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.rd.ide.model.startupSequenceModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost
import com.jetbrains.rdserver.vfs.bind
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reopens on Controller the files that were opened there before.
 * It also moves files which are opened for Host to Controller while a session with Controller is connected.
 */
@Service(Service.Level.PROJECT)
@State(name = "FilesReopeningService")
class FilesReopeningService(private val project: Project) : PersistentStateComponent<FilesReopeningService.FilesOpenedOnControllerState> {

  /**
   * Non-controller sessions get no reopening, but they still set editorsOpened, so the flag is set
   * for every project session that reaches this listener.
   */
  class MyRemoteClientSessionListener : RemoteClientSessionListener {
    override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      if (session.isController) {
        getInstance(session.project).onControllerConnected(session, lifetime)
      }
      else {
        session.appSession.protocol.startupSequenceModel.editorsOpened.set(true)
      }
    }
  }

  /**
   * Reopening is on unless the registry key is set. The key is read on each access, so each of the
   * two checks in onControllerConnected reads it anew.
   */
  private val shouldReopenEditors
    get() = !Registry.`is`("editor.rd.reopen.editors.on.frontend")

  companion object {
    fun getInstance(project: Project): FilesReopeningService = project.service<FilesReopeningService>()

    private val LOG = logger<FilesReopeningService>()
  }

  /**
   * One saved tab. The defaults give the data class a no-argument constructor, which the state
   * serializer needs. A caretOffset of -1 means no caret was recorded, as for a non-text editor,
   * and it is skipped on restore.
   */
  data class OpenedFileInfo(var fileUrl: String = "", var isSelected: Boolean = true, var isPinned: Boolean = false, var caretOffset: Int = -1)

  data class FilesOpenedOnControllerState(var openedFilesInfos: List<OpenedFileInfo> = listOf())

  /**
   * Only loadState and updateState replace this object, and neither changes it in place. getState
   * hands this same instance to the platform for saving.
   */
  private var myState = FilesOpenedOnControllerState()

  override fun getState(): FilesOpenedOnControllerState {
    if (LOG.isTraceEnabled) LOG.trace("getState() called")
    return myState
  }

  override fun loadState(state: FilesOpenedOnControllerState) {
    if (LOG.isTraceEnabled) LOG.trace("loadState() called: state=${state}")
    myState = state
  }

  /**
   * With no saved state, myState keeps its empty default, so the first controller session reopens
   * no files.
   */
  override fun noStateLoaded() {
    if (LOG.isTraceEnabled) LOG.trace("noStateLoaded() called")
  }

  /**
   * Returns at once, because the work runs in a coroutine bound to sessionLifetime and stops if
   * the session ends partway through. The ClientId context element makes the editor calls inside
   * act for this controller rather than for the host.
   */
  fun onControllerConnected(session: ClientProjectSession, sessionLifetime: Lifetime) {
    if (LOG.isTraceEnabled) LOG.trace("[service] onControllerConnected() called for ${session.clientId}")
    @Suppress("DEPRECATION")
    sessionLifetime.coroutineScope.launch(Dispatchers.EDT + session.clientId.asContextElement()) {
      if (LOG.isTraceEnabled) LOG.trace("[service] onControllerConnected\$launchOnUi: call ProtocolVfsConnection. ClientId.current = ${ClientId.current}")
      (session.appSession as ComponentManagerEx)
        .getServiceAsync(BackendVirtualFileSystemHost::class.java)
        .awaitProtocolVfsConnection(sessionLifetime)
      // openFile binds each file to the session's VFS, so the connection awaited above has to
      // exist before any saved file is opened.
      if (shouldReopenEditors) {
        if (LOG.isTraceEnabled) LOG.trace("[service] going to open ${state.openedFilesInfos.size} files: [${state.openedFilesInfos.joinToString { it.fileUrl }}]")
        openFilesConsistentlyOnEdt(state.openedFilesInfos, session)
      }
      else {
        if (LOG.isTraceEnabled) LOG.trace("[service] skip opening ${state.openedFilesInfos.size} files: [${state.openedFilesInfos.joinToString { it.fileUrl }}]")
      }
      if (LOG.isTraceEnabled) LOG.trace("[service] onControllerConnected\$launchOnUi: call startReopeningHostFileEditorsOnController")
      // The order matters: saved files open first, then host editors move over, and only then is
      // editorsOpened set and the state snapshotted, so the snapshot includes both sets of tabs.
      startReopeningHostFileEditorsOnController(sessionLifetime, session)
      markClientEditorsOpened(session)
      // Takes a snapshot right away, so the saved state matches the restored tabs even if no later
      // editor event arrives.
      writeIntentReadAction { updateState() }
      // The tracking listener is subscribed only after the restoring opens above have run.
      trackFileEditorsOpenedOnController(session, sessionLifetime)
      if (shouldReopenEditors) {
        BackendFileEditorHost.getInstance(session).notifyEditorsRestored()
      }
    }
  }

  private fun markClientEditorsOpened(session: ClientProjectSession) {
    session.appSession.protocol.startupSequenceModel.editorsOpened.set(true)
  }

  /**
   * Moving editors needs the coroutine to run under the controller's ClientId. Under the local id
   * it only logs an error and moves nothing.
   */
  private suspend fun startReopeningHostFileEditorsOnController(sessionLifetime: Lifetime, session: ClientProjectSession) {
    if (ClientId.isCurrentlyUnderLocalId) {
      LOG.error("Unexpected ClientId.current value. Expected: remote, Actual: ${ClientId.currentOrNull}, coroutineContext ClientId=${coroutineContext.clientIdContextElement}")
    }
    else {
      reopenFutureHostFileEditorsOnController(sessionLifetime, session)
      reopenExistingHostFileEditorsOnController()
    }
  }

  /**
   * Handles editors the host opens later in the session: each one is closed for the host and
   * reopened for the controller. The subscription is disposed when the session lifetime ends.
   */
  private fun reopenFutureHostFileEditorsOnController(sessionLifetime: Lifetime, session: ClientProjectSession) {
    project.messageBus.connect(sessionLifetime.createNestedDisposable()).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        if (!ClientId.isCurrentlyUnderLocalId) return
        LOG.warn("FileEditor is created under Host ClientId while there is an active RemDev session: file=${file.name}", Throwable())
        // Runs later on the EDT in a non-modal state, so the conditions are checked again at that
        // point: by then the session may have ended, the project may be disposed, or the file may
        // already be closed.
        ApplicationManager.getApplication().invokeLater({
                                                          if (sessionLifetime.isAlive && !project.isDisposed && source.isFileOpen(file)) {
                                                            if (LOG.isTraceEnabled) LOG.trace("Close the file for Host and open the same file for Controller: file=${file.name}")
                                                            source.closeFile(file)
                                                            @Suppress("DEPRECATION")
                                                            sessionLifetime.coroutineScope.launch(session.clientId.asContextElement()) {
                                                              FileEditorManagerEx.getInstanceEx(project).openFile(file, FileEditorOpenOptions(requestFocus = false))
                                                            }
                                                          }
                                                        }, ModalityState.nonModal())
      }
    })
  }

  /**
   * Switches to the local ClientId to read and close the host's tabs, then opens them again in the
   * caller's controller context. The first two options for each file come from whether it was the
   * host's current file and whether it held the focused editor. Example: if host tabs A and B are
   * open and B is current and focused, B gets (true, true) and A gets (false, false).
   */
  private suspend fun reopenExistingHostFileEditorsOnController() {
    val files = withContext(ClientId.localId.asContextElement()) {
      val manager = FileEditorManagerEx.getInstanceExAsync(project)
      val openFiles = manager.openFiles
                        .map { it to FileEditorOpenOptions(manager.currentFile == it, manager.focusedEditor?.file == it) }
      // The list is captured before the files are closed, because once closed they no longer
      // appear in openFiles.
      manager.closeAllFiles()
      openFiles
    }

    if (LOG.isTraceEnabled) {
      LOG.trace("[service] ${files.size} files were opened on Host. Now they are closed and will be opened for Controller: [${files.joinToString { it.first.name }}]")
    }

    val fileEditorManager = FileEditorManagerEx.getInstanceExAsync(project)
    files.forEach {
      if (LOG.isTraceEnabled) LOG.trace("opening file ${it.first.name}")
      fileEditorManager.openFile(it.first, it.second)
    }
  }

  private suspend fun openFilesConsistentlyOnEdt(openedFilesInfos: List<OpenedFileInfo>, session: ClientProjectSession) {
    // Files open in their saved order; the selected file opens at its saved position, so opening
    // order is not ordered by selection.
    openedFilesInfos.forEach { openedFileInfo -> openFile(openedFileInfo, session) }
  }

  /**
   * A URL that no longer resolves is logged and skipped without stopping the loop over the other
   * saved files.
   */
  private suspend fun openFile(openedFileInfo: OpenedFileInfo, session: ClientProjectSession) {
    val virtualFile = VirtualFileManager.getInstance().findFileByUrl(openedFileInfo.fileUrl) ?: run {
      LOG.info("file was not found and will not be opened: missed file url=${openedFileInfo.fileUrl}")
      return
    }

    if (LOG.isTraceEnabled) LOG.trace("openFilesConsistentlyOnEdt: call BackendVirtualFileSystemHost.bindFile(...). fileUrl=${openedFileInfo.fileUrl}")
    virtualFile.bind(session.appSession, true)

    if (LOG.isTraceEnabled) LOG.trace("openFilesConsistentlyOnEdt: call FileEditorManager.openFile(...)")
    // Only a tab saved as selected becomes current and takes focus. The others open in the
    // background with their pinned state restored.
    val options = FileEditorOpenOptions(
      selectAsCurrent = openedFileInfo.isSelected, // update current file
      pin = openedFileInfo.isPinned, // update pinned flag
      requestFocus = openedFileInfo.isSelected, // focus the selected file
    )
    val fileEditorManager = FileEditorManagerEx.getInstanceExAsync(project)
    val fileEditorComposite = fileEditorManager.openFile(virtualFile, options)
    val fileEditors = fileEditorComposite.allEditors

    // set caret offset
    writeIntentReadAction {
      fileEditors.filterIsInstance<TextEditor>().forEach {
        val offset = openedFileInfo.caretOffset
        // -1 is the marker for no caret. The offset is clamped to the document length: a saved 500
        // in a 320-character document moves the caret to 320.
        if (offset != -1) {
          val actualOffset = Math.min(offset, it.editor.document.textLength)
          it.editor.caretModel.moveToOffset(actualOffset)
        }
      }
    }
  }

  /**
   * Remember all files in all editor tabs opened on Controller.
   * Stop tracking files when the solution is closed.
   */
  private fun trackFileEditorsOpenedOnController(session: ClientProjectSession, lifetime: Lifetime) {
    if (LOG.isTraceEnabled) LOG.trace("trackFileEditorsOpenedOnController() called")
    // A child of the session lifetime. It ends with the session, or earlier when either close
    // signal terminates it, and ending it also disposes the message bus subscription below.
    val fileEditorListenerLifetime = lifetime.createNested()

    // The isAlive check means only the first of the two close signals saves and terminates; the
    // second does nothing. The saved state is therefore the last snapshot taken before tracking
    // stops.
    fun terminateOpenedFilesObserver() {
      if (fileEditorListenerLifetime.isAlive) {
        if (LOG.isTraceEnabled) LOG.trace("update state and terminate opened files observer")
        updateState()
        fileEditorListenerLifetime.terminate()
      }
    }

    // handle the signal that the solution is being closed before save
    session.protocolModel.closingProjectBeforeSave.advise(fileEditorListenerLifetime) {
      if (LOG.isTraceEnabled) LOG.trace("handle Solution.closingProjectBeforeSave signal")
      terminateOpenedFilesObserver()
    }
    // handle the signal that the solution is being closed
    session.protocolModel.close.advise(fileEditorListenerLifetime) { it ->
      if (LOG.isTraceEnabled) LOG.trace("handle Solution.close signal")
      terminateOpenedFilesObserver()
    }

    // update the state whenever the controller's editors change
    ApplicationManager.getApplication().messageBus.connect(fileEditorListenerLifetime.createNestedDisposable()).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        // The application bus reports events from every client. Only events raised under this
        // controller's ClientId update the state, so host events do not replace the controller's
        // saved tabs.
        if (ClientId.current == session.clientId) {
          if (LOG.isTraceEnabled) LOG.trace("on fileOpened: call updateState(). openedFile=${file}")
          updateState()
        }
      }

      override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        if (ClientId.current == session.clientId) {
          if (LOG.isTraceEnabled) LOG.trace("on fileClosed: call updateState(). closedFile=${file}")
          updateState()
        }
      }

      override fun selectionChanged(event: FileEditorManagerEvent) {
        if (ClientId.current == session.clientId) {
          if (LOG.isTraceEnabled) LOG.trace("on selectionChanged: call updateState(). old selected file = ${event.oldFile}, new selected file = ${event.newFile}")
          updateState()
        }
      }
    })
  }

  /**
   * Rebuilds the whole state from the file editor manager of the current ClientId, so it captures
   * the controller's tabs only when run under the controller's ClientId. Each editor yields one
   * entry, so a file with several editors appears more than once. Non-text editors store a caret
   * of -1.
   */
  fun updateState() {
    val clientFileEditorManager = ClientFileEditorManager.getCurrentInstance(project)
    val allEditors = clientFileEditorManager.getAllEditors()
    val selectedEditor = clientFileEditorManager.getSelectedEditor()
    val fileInfos = allEditors.map { editor ->
      val url = editor.getFile().getUrl()
      val isSelected = (selectedEditor == editor)
      val composite = clientFileEditorManager.getComposite(editor)
      val isPinned = composite?.isPinned ?: false
      val isTextEditor = editor as? TextEditor
      val caretOffset = isTextEditor?.editor?.caretModel?.offset ?: -1
      OpenedFileInfo(url, isSelected, isPinned, caretOffset)
    }
    val newState = FilesOpenedOnControllerState(fileInfos)
    if (LOG.isTraceEnabled) LOG.trace("updateState(): new state = $newState")
    myState = newState
  }
}
