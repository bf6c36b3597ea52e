package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.ide.model.getSolutionModel
import com.jetbrains.rd.ide.model.startupSequenceModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.requests.openInEditor
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FilesReopeningTest {
  @Test
  fun `the host's own tabs move to the controller when it connects, and the tabs it opens are tracked`() {
    val base = Path.of(TestHost.project.basePath!!)
    Files.writeString(base.resolve("HostOwn.txt"), "host\n")
    val hostOwn = LocalFileSystem.getInstance().findFileByPath("$base/HostOwn.txt")!!
    val service = FilesReopeningService.getInstance(TestHost.project)
    try {
      Controller.connection.terminate()
      waitFor("the controller's session ended") { true.takeIf { ClientSessionsManager.getProjectSession(TestHost.project, TestHost.controller.clientId) == null } }
      TestHost.onEdt { ClientId.withExplicitClientId(ClientId.localId) { FileEditorManagerEx.getInstanceEx(TestHost.project).openFile(hostOwn, FileEditorOpenOptions()) } }
      val connection = waitFor("the controller back") { Controller.connection.takeIf { Controller.appSession.let { true } } }
      TestHost.loadProject(connection)
      connection.act { it.vfsModel.connected.set(true) }
      waitFor("the controller told its editors are open") { connection.act { it.startupSequenceModel.editorsOpened.value }.takeIf { it } }

      val controllerId = Controller.appSession.clientId
      assertTrue(TestHost.onEdt { ClientId.withExplicitClientId(controllerId) { FileEditorManager.getInstance(TestHost.project).isFileOpen(hostOwn) } })
      assertFalse(TestHost.onEdt { ClientId.withExplicitClientId(ClientId.localId) { FileEditorManager.getInstance(TestHost.project).isFileOpen(hostOwn) } })

      connection.openInEditor("Tracked.txt", "tracked\n")
      waitFor("the opened tab saved") { service.state.openedFilesInfos.takeIf { infos -> infos.any { it.fileUrl.endsWith("/Tracked.txt") } } }
    }
    finally {
      TestHost.onEdt { ClientId.withExplicitClientId(Controller.appSession.clientId) { FileEditorManager.getInstance(TestHost.project).closeFile(hostOwn) } }
    }
  }

  @Test
  fun `a file the host opens for itself while the controller is connected moves to the controller`() {
    val connection = Controller.connection
    TestHost.loadProject(connection)
    connection.act { it.vfsModel.connected.set(true) }
    waitFor("the controller told its editors are open") { connection.act { it.startupSequenceModel.editorsOpened.value }.takeIf { it } }
    val base = Path.of(TestHost.project.basePath!!)
    Files.writeString(base.resolve("Moved.txt"), "moved\n")
    val file = LocalFileSystem.getInstance().findFileByPath("$base/Moved.txt")!!
    val controllerId = Controller.appSession.clientId
    fun isOpenFor(clientId: ClientId) = TestHost.onEdt {
      ClientId.withExplicitClientId(clientId) { FileEditorManager.getInstance(TestHost.project).isFileOpen(file) }
    }
    try {
      TestHost.onEdt { ClientId.withExplicitClientId(ClientId.localId) { FileEditorManagerEx.getInstanceEx(TestHost.project).openFile(file, FileEditorOpenOptions()) } }
      waitFor("the file open for the controller") { isOpenFor(controllerId).takeIf { it } }
      assertFalse(isOpenFor(ClientId.localId), "the host's own tab is closed")
    }
    finally {
      TestHost.onEdt {
        ClientId.withExplicitClientId(controllerId) { FileEditorManager.getInstance(TestHost.project).closeFile(file) }
        ClientId.withExplicitClientId(ClientId.localId) { FileEditorManager.getInstance(TestHost.project).closeFile(file) }
      }
    }
  }

  @Test
  fun `the controller's editors are saved with the project and reopened for it, caret and all, when the host opens the project again`() {
    val dir = Files.createTempDirectory("rdserver-reopening-project")
    val (first, second) = listOf("First.txt", "Second.txt").map { LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(it), "0123456789\n"))!! }
    val projects = ProjectManagerEx.getInstanceEx()
    val setting = Registry.get("editor.rd.reopen.editors.on.frontend")
    fun open() = projects.openProject(dir).also { project ->
      val solution = waitFor("the project's solution on the controller") {
        Controller.connection.act { p -> p.getSolutionModel().solutions.values.lastOrNull { it.projectId == project.getRdProjectId() && it.isLoaded.valueOrNull == null } }
      }
      Controller.connection.act { p -> solution.solutionLifecycle.readyForExtsRegistration.set(true); p.vfsModel.connected.set(true) }
      waitFor<Boolean>("the project loaded on the controller") { solution.isLoaded.valueOrNull?.takeIf { it } }
    }
    fun <T> asController(action: () -> T) = TestHost.onEdt { ClientId.withExplicitClientId(Controller.appSession.clientId, action) }
    setting.setValue(false)
    val project = open()
    asController { (FileEditorManagerEx.getInstanceEx(project).openFile(first, FileEditorOpenOptions()).allEditors.single() as TextEditor).editor.caretModel.moveToOffset(4) }
    asController { FileEditorManagerEx.getInstanceEx(project).openFile(second, FileEditorOpenOptions()) }
    TestHost.onEdt { projects.saveAndForceCloseProject(project) }
    val reopened = open()
    try {
      val editor = waitFor("the saved editors reopened for the controller") { asController { FileEditorManager.getInstance(reopened).getSelectedEditor(first) }.takeIf { asController { FileEditorManager.getInstance(reopened).isFileOpen(second) } } }
      assertEquals(4, (editor as TextEditor).editor.caretModel.offset)
    }
    finally {
      setting.setValue(true)
      TestHost.onEdt { projects.forceCloseProject(reopened) }
    }
  }
}
