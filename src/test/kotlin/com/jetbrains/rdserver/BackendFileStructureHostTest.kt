package com.jetbrains.rdserver

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.structureView.StructureView
import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.StructureViewBuilderProvider
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.serviceContainer.PluginXml
import com.jetbrains.rd.ide.model.CodeStructureNavigateTo
import com.jetbrains.rd.ide.model.codeStructureTreeModel
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Gives each file a structure of its lines under its name; navigating to an element records its text. */
class LineStructureProvider : StructureViewBuilderProvider {
  class Element(private val text: String, private val children: List<Element> = emptyList()) : StructureViewTreeElement {
    override fun getValue(): Any = text
    override fun getPresentation() = object : ItemPresentation {
      override fun getPresentableText() = text
      override fun getIcon(unused: Boolean) = null
    }
    override fun getChildren() = children.toTypedArray<StructureViewTreeElement>()
    override fun navigate(requestFocus: Boolean) { navigated += text }
  }

  override fun getStructureViewBuilder(fileType: FileType, file: VirtualFile, project: Project) = object : StructureViewBuilder {
    override suspend fun createStructureViewSuspend(fileEditor: FileEditor?, project: Project) = object : StructureView {
      override fun getTreeModel() = StructureViewModel { Element(file.name, String(file.contentsToByteArray()).lines().filter { it.isNotBlank() }.map { Element(it) }) }
      override fun dispose() {}
    }
  }

  companion object {
    val navigated = CopyOnWriteArrayList<String>()
  }
}

class BackendFileStructureHostTest {
  @Test
  fun `the structure of the file the client selects reaches it, and its navigate request navigates`() {
    val element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("structureViewBuilder")
    element.setAttribute("implementation", LineStructureProvider::class.java.name)
    PluginXml.getInstance().extensions.getOrPut("com.intellij.structureViewBuilder") { ArrayList() }.add(element)

    val solution = Controller.solution
    val model = Controller.connection.act { solution.codeStructureTreeModel.also { it.toolWindowVisible.set(true) } }
    val file = LocalFileSystem.getInstance().findFileByPath("${TestHost.project.basePath}/Main.txt")!!
    ApplicationManager.getApplication().invokeAndWait {
      ClientId.withClientId(TestHost.controller.clientId) {
        val manager = FileEditorManager.getInstance(TestHost.project)
        val editor = (manager as FileEditorManagerImpl).openFile(file, FileEditorOpenOptions()).allEditors.first()
        val selected = FileEditorWithProvider(editor, FileEditorProviderManager.getInstance().getProviderList(TestHost.project, file).first())
        TestHost.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(FileEditorManagerEvent(manager, null, selected))
      }
    }
    val nodes = waitFor("the structure") { Controller.connection.act { model.treeNodes.valueOrNull?.nodes?.takeIf { it.isNotEmpty() } } }
    assertEquals(listOf("Main.txt", "hello"), nodes.map { it.text })
    assertEquals(listOf(1), nodes[0].children)
    Controller.connection.act { model.navigateTo.fire(CodeStructureNavigateTo(nodes[1].id, true)) }
    waitFor("the navigation") { LineStructureProvider.navigated.takeIf { it == listOf("hello") } }
  }
}
