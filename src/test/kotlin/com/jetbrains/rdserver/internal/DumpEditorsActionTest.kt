package com.jetbrains.rdserver.internal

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
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DumpEditorsActionTest {
  @Test
  fun `the trouble report and the dump action list the open editors`() {
    val project = TestHost.project
    FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, LocalFileSystem.getInstance().findFileByPath("${project.basePath}/Main.txt")!!, 0), false)
    val collector = ExtensionPointName<TroubleInfoCollector>("com.intellij.troubleInfoCollector", TroubleInfoCollector::class.java)
      .extensionList.single { it.toString() == "Remote Editors" }
    val report = collector.collectInfo(project)
    assertTrue(report.contains("|||Main.txt|||\nPHYSICAL EDITOR"), report)

    val before = System.currentTimeMillis() - 1000
    val event = AnActionEvent.createFromDataContext("test", Presentation(), SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build())
    ActionManager.getInstance().getAction("Rdserver.DumpEditors").actionPerformed(event)
    val dump = File(System.getProperty("java.io.tmpdir")).listFiles { f -> f.name.startsWith("DumpEditors-") && f.lastModified() >= before }!!.single()
    assertEquals(report, dump.readText())
    dump.delete()
  }
}
