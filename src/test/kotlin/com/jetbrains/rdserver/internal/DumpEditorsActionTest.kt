/*
 * Checks that the "Remote Editors" trouble-report collector and the Rdserver.DumpEditors action
 * both list an editor opened for the controller's client. The test writes a file into the project
 * and, on the EDT, opens it under the controller's client id. It then runs the action and the
 * collector there and compares the collector's text with the single dump file the action left in
 * the temp directory.
 */
package com.jetbrains.rdserver.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.troubleshooting.TroubleInfoCollector
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.ide.Controller
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DumpEditorsActionTest {
  @Test
  fun `the trouble report and the dump action list the client's open editors`() {
    val project = TestHost.project
    Files.writeString(Path.of(project.basePath!!, "Dumped.txt"), "dumped\n")
    val file = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/Dumped.txt")!!
    val controllerId = Controller.appSession.clientId
    // The collector is picked from all registered ones by its toString; single fails the test if
    // none or several match.
    val collector = ExtensionPointName<TroubleInfoCollector>("com.intellij.troubleInfoCollector", TroubleInfoCollector::class.java)
      .extensionList.single { it.toString() == "Remote Editors" }
    // A one-second margin before the start, so the dump written during the test passes the
    // lastModified filter below.
    val before = System.currentTimeMillis() - 1000
    val report = TestHost.onEdt {
      // Opening and dumping under the controller's id is what makes the report name that client as
      // the editor's owner.
      ClientId.withExplicitClientId(controllerId) {
        FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, 0), false)
        val event = AnActionEvent.createFromDataContext("test", Presentation(), SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build())
        ActionManager.getInstance().getAction("Rdserver.DumpEditors").actionPerformed(event)
        collector.collectInfo(project)
      }
    }
    assertTrue(report.contains("|||Dumped.txt|||\nPHANTOM EDITOR. CLIENT ID: $controllerId"), report)
    // Exactly one new DumpEditors- file must exist; it is deleted after the comparison.
    val dump = File(System.getProperty("java.io.tmpdir")).listFiles { f -> f.name.startsWith("DumpEditors-") && f.lastModified() >= before }!!.single()
    assertEquals(report, dump.readText())
    dump.delete()
  }
}
