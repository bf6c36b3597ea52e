/*
 * Checks how tabs move between the host and the controller, and how FilesReopeningService keeps
 * the controller's tabs. Tabs that the host's user opens must move to the controller. The
 * controller's open tabs, selected tab and caret must be saved with the project and restored when
 * the project is opened again. The helpers find a file's composite in a FileEditorsModel by asking
 * the client's VFS model for the file id, and they open or inspect tabs in the host's own editor
 * manager on the EDT. Each test waits for the controller's startup signals before acting, polls
 * client state or the service's state with waitFor, and closes the tabs it caused in finally.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.codeWithMe.model.RdFindFileParams
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.FileEditorManagerEventModel
import com.jetbrains.rd.ide.model.FileEditorsModel
import com.jetbrains.rd.ide.model.OriginKind
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RequestCompositeQuery
import com.jetbrains.rd.ide.model.SuccessfulRequestComposite
import com.jetbrains.rd.ide.model.TextEditorModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.ide.model.getSolutionModel
import com.jetbrains.rd.ide.model.startupSequenceModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.requests.execute
import com.jetbrains.rdserver.requests.openInEditor
import com.jetbrains.thinclient.ThinClient
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FilesReopeningTest {
  /**
   * Fetched on every access from the controller's solution for the test project.
   */
  private val mainEditors: FileEditorsModel
    get() = Controller.connection.act { TestHost.solution(it).fileEditorsModel }

  /** The controller's composite showing [file] among [editors], as the client has it; null while it shows none. */
  private fun ThinClient.Connection.compositeOf(editors: FileEditorsModel, file: VirtualFile): Pair<RdFileEditorCompositeId, FileEditorCompositeModel>? = act {
    // Resolves the path to the client's file id with a synchronous call; the !! throws when the
    // client finds no such file.
    val fileId = it.vfsModel.findFile.sync(RdFindFileParams(null, file.path, false, false))!!.fileId
    // Returns the first composite whose id carries that file id, or null, which keeps waitFor
    // polling.
    editors.composites.entries.firstOrNull { (id, _) -> id.fileId == fileId }?.toPair()
  }

  /** The host's user opens [file] in an editor of the host's own. */
  private fun openOnHost(file: VirtualFile) = TestHost.onEdt { FileEditorManagerEx.getInstanceEx(TestHost.project).openFile(file, FileEditorOpenOptions()) }

  /**
   * Asks the host's own editor manager on the EDT; once a tab has moved to the controller this
   * must be false.
   */
  private fun isOpenOnHost(file: VirtualFile) = TestHost.onEdt { FileEditorManager.getInstance(TestHost.project).isFileOpen(file) }

  /** The controller closes its tab of [file], if it has one. */
  private fun closeOnController(editors: FileEditorsModel, file: VirtualFile) {
    // Does nothing when the controller has no composite for the file. Otherwise the composite is
    // removed from the client's map, which closes that tab.
    Controller.connection.compositeOf(editors, file)?.let { (id, _) -> Controller.connection.act { editors.composites.remove(id) } }
  }

  @Test
  fun `the host's own tabs move to the controller when it connects, and the tabs it opens are tracked`() {
    val base = Path.of(TestHost.project.basePath!!)
    // The file is written to disk first, so the local file system can find it.
    Files.writeString(base.resolve("HostOwn.txt"), "host\n")
    val hostOwn = LocalFileSystem.getInstance().findFileByPath("$base/HostOwn.txt")!!
    val service = FilesReopeningService.getInstance(TestHost.project)
    try {
      // The controller disconnects, and the host's tab is opened only after the controller's
      // project session is gone, so it starts as a tab of the host's own.
      Controller.connection.terminate()
      waitFor("the controller's session ended") { true.takeIf { ClientSessionsManager.getProjectSession(TestHost.project, TestHost.controller.clientId) == null } }
      openOnHost(hostOwn)
      // appSession is evaluated, but the let always yields true. As a result this waits only for
      // Controller.connection to be non-null and returns it.
      val connection = waitFor("the controller back") { Controller.connection.takeIf { Controller.appSession.let { true } } }
      // Loads the project, marks the VFS connected, and waits for editorsOpened; after that, the
      // host's tab is expected on the controller.
      TestHost.loadProject(connection)
      connection.act { it.vfsModel.connected.set(true) }
      waitFor("the controller told its editors are open") { connection.act { it.startupSequenceModel.editorsOpened.value }.takeIf { it } }

      waitFor("the host's tab on the controller") { connection.compositeOf(mainEditors, hostOwn) }
      assertFalse(isOpenOnHost(hostOwn))

      // The controller opens Tracked.txt with the given text, after which the service's saved list
      // must include a file whose URL ends in /Tracked.txt.
      connection.openInEditor("Tracked.txt", "tracked\n")
      waitFor("the opened tab saved") { service.state.openedFilesInfos.takeIf { infos -> infos.any { it.fileUrl.endsWith("/Tracked.txt") } } }
    }
    finally {
      // Closes the moved tab so it is not carried into later tests.
      closeOnController(mainEditors, hostOwn)
    }
  }

  @Test
  fun `a file the host opens for itself while the controller is connected moves to the controller`() {
    val connection = Controller.connection
    // Same startup steps as above: the tab is opened on the host only once the controller reports
    // that its editors are open.
    TestHost.loadProject(connection)
    connection.act { it.vfsModel.connected.set(true) }
    waitFor("the controller told its editors are open") { connection.act { it.startupSequenceModel.editorsOpened.value }.takeIf { it } }
    val base = Path.of(TestHost.project.basePath!!)
    Files.writeString(base.resolve("Moved.txt"), "moved\n")
    val file = LocalFileSystem.getInstance().findFileByPath("$base/Moved.txt")!!
    try {
      openOnHost(file)
      waitFor("the file open on the controller") { connection.compositeOf(mainEditors, file) }
      assertFalse(isOpenOnHost(file), "the host's own tab is closed")
    }
    finally {
      closeOnController(mainEditors, file)
      // Also closes any host tab for the file, so a failed move leaves nothing open on the host.
      TestHost.onEdt { FileEditorManager.getInstance(TestHost.project).closeFile(file) }
    }
  }

  @Test
  fun `the controller's tabs, as it selects, moves the caret and closes them, are saved with the project and reopened for it`() {
    // A separate project in a temporary directory, so opening and closing it leaves the shared
    // test project alone. Every file holds "0123456789\n", so offset 4 falls inside the text.
    val dir = Files.createTempDirectory("rdserver-reopening-project")
    val (first, second, third) = listOf("First.txt", "Second.txt", "Third.txt").map { LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(it), "0123456789\n"))!! }
    val projects = ProjectManagerEx.getInstanceEx()
    // Turned off before the project is opened and set back to true in finally.
    val setting = Registry.get("editor.rd.reopen.editors.on.frontend")
    val connection = Controller.connection
    /** Opens the project on the host; the controller's file editors of it, once the controller's saved tabs are reopened. */
    fun open(): Pair<Project, FileEditorsModel> {
      // Opens the directory as a project on the host.
      val project = projects.openProject(dir)
      val solution = waitFor("the project's solution on the controller") {
        // Takes the latest solution for this project id that has not yet reported a load result.
        // This way the second open is not matched with the earlier, closed solution.
        connection.act { p -> p.getSolutionModel().solutions.values.lastOrNull { it.projectId == project.getRdProjectId() && it.isLoaded.valueOrNull == null } }
      }
      // The client reports that it is ready for extension registration and that its VFS is
      // connected; the solution is expected to load after this.
      connection.act { p -> solution.solutionLifecycle.readyForExtsRegistration.set(true); p.vfsModel.connected.set(true) }
      // takeIf maps false to null, so this waits until isLoaded is true.
      waitFor<Boolean>("the project loaded on the controller") { solution.isLoaded.valueOrNull?.takeIf { it } }
      val editors = connection.act { solution.fileEditorsModel }
      // editorsRestored marks the end of reopening saved tabs, so composites can be checked once
      // it is true.
      waitFor("the controller's tabs reopened") { connection.act { editors.editorsRestored.value }.takeIf { it } }
      return project to editors
    }
    // Waits for the file's composite on the controller and returns only its model.
    fun opened(editors: FileEditorsModel, file: VirtualFile) = waitFor("${file.name} open on the controller") { connection.compositeOf(editors, file) }.second
    // Expects the composite to hold exactly one editor, and that editor to be a text editor.
    fun textControl(composite: FileEditorCompositeModel) = (composite.editors.single().model as TextEditorModel).textControlId
    setting.setValue(false)
    val (project, editors) = open()
    listOf(first, second, third).forEach { file ->
      val fileId = connection.act { it.vfsModel.findFile.sync(RdFindFileParams(null, file.path, false, false))!!.fileId }
      // Each file is opened by requesting its composite from the controller, in the order first,
      // second, third; every request must succeed.
      assertInstanceOf(SuccessfulRequestComposite::class.java, editors.requestComposite.sync(RequestCompositeQuery(fileId, null)))
    }
    val firstComposite = opened(editors, first)
    val firstControl = textControl(firstComposite)
    // The first editor's current caret state, together with its version.
    val carets = connection.act { it.documentsOperationModel }.getEditorCaretState.sync(firstControl)
    // Every caret is moved to offset 4.
    val moved = carets.carets.copy(carets = carets.carets.carets.map { it.copy(position = DocOffsetAndVirtualModel(4, 0)) })
    // The patch starts from the editor's current version and declares the caret model version plus
    // one as its result, with the caret change from the old state to the moved one and no other
    // changes. For example, it goes from caret version 7 to 8.
    val patch = RdPatch(listOf(RdPatchEditorVersion(carets.version, firstControl)), listOf(RdCaretStateChange(carets.carets, moved, firstControl)),
                        listOf(RdPatchEditorVersion(RdEditorVersion(carets.version.caretModelVersion + 1), firstControl)), emptyList())
    // Exactly one response is expected, and it must be a success.
    assertInstanceOf(RdSuccessResponse::class.java, connection.execute(RdApplyPatchRequest(patch)).single())
    val thirdEditor = opened(editors, third).editors.single().id
    // A selection change coming from the frontend, carrying the third tab's editor and the first
    // tab's editor. After the third tab is closed, the saved state must show the first tab as
    // selected.
    connection.act { editors.selectionChanged.fire(FileEditorManagerEventModel(OriginKind.Frontend, thirdEditor, firstComposite.editors.single().id)) }
    closeOnController(editors, third)
    val service = FilesReopeningService.getInstance(project)
    // The saved state must no longer list the closed third file, and must have the first file
    // selected with its caret at offset 4. waitFor polls while the service catches up.
    waitFor("the controller's tabs saved") { service.state.openedFilesInfos.takeIf { infos -> infos.none { it.fileUrl == third.url } && infos.any { it.fileUrl == first.url && it.isSelected && it.caretOffset == 4 } } }
    // The project is saved as it closes, and the second open reads the service state from that
    // save.
    TestHost.onEdt { projects.saveAndForceCloseProject(project) }

    // Opens the same directory again; the controller's tabs must come back from the saved state.
    val (reopened, reopenedEditors) = open()
    try {
      val firstAgain = opened(reopenedEditors, first)
      val secondAgain = opened(reopenedEditors, second)
      assertNull(connection.compositeOf(reopenedEditors, third), "the closed tab stays closed")
      // Only the first, previously selected tab is opened to be selected as current; the second
      // tab comes back without that.
      assertEquals(true to false, firstAgain.openWithFocus.valueOrNull?.selectAsCurrent to secondAgain.openWithFocus.valueOrNull?.selectAsCurrent)
      val caret = connection.act { it.documentsOperationModel }.getEditorCaretState.sync(textControl(firstAgain))
      assertEquals(4, caret.carets.carets.single().position.offset)
    }
    finally {
      // The setting is restored and the reopened project is closed even when an assertion fails.
      setting.setValue(true)
      TestHost.onEdt { projects.forceCloseProject(reopened) }
    }
  }
}
