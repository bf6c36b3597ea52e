/*
 * Tests that the structure of a file the client selects reaches the client's code structure tree
 * model, and that a navigate request from the client reaches the element. LineStructureProvider is
 * registered only for the test's duration. It builds a root element named after the file with one
 * child per non-blank line, and its navigate records the element's text in a shared list that the
 * test polls.
 */
package com.jetbrains.rdserver

import com.intellij.ide.structureView.StructureView
import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.StructureViewBuilderProvider
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.CodeStructureNavigateTo
import com.jetbrains.rd.ide.model.FileEditorManagerEventModel
import com.jetbrains.rd.ide.model.OriginKind
import com.jetbrains.rd.ide.model.codeStructureTreeModel
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Gives each file a structure of its lines under its name; navigating to an element records its text. */
class LineStructureProvider : StructureViewBuilderProvider {
  /**
   * The text serves as the element's value and as its presented text, and the children are given
   * at construction.
   */
  class Element(private val text: String, private val children: List<Element> = emptyList()) : StructureViewTreeElement {
    override fun getValue(): Any = text
    override fun getPresentation() = object : ItemPresentation {
      override fun getPresentableText() = text
      override fun getIcon(unused: Boolean) = null
    }
    override fun getChildren() = children.toTypedArray<StructureViewTreeElement>()
    /**
     * Navigation only records the text; the test polls this list on its own thread while the host
     * appends to it when it handles the client's request.
     */
    override fun navigate(requestFocus: Boolean) { navigated += text }
  }

  override fun getStructureViewBuilder(fileType: FileType, file: VirtualFile, project: Project) = object : StructureViewBuilder {
    override suspend fun createStructureViewSuspend(fileEditor: FileEditor?, project: Project) = object : StructureView {
      // The contents are decoded with the default charset. "hello\n" splits into "hello" and an
      // empty string, and the blank string is dropped, so the root gets a single child, "hello".
      override fun getTreeModel() = StructureViewModel { Element(file.name, String(file.contentsToByteArray()).lines().filter { it.isNotBlank() }.map { Element(it) }) }
      override fun dispose() {}
    }
  }

  companion object {
    /**
     * The list is never cleared. It holds every navigation made since the class loaded, and the
     * final wait expects exactly ["hello"].
     */
    val navigated = CopyOnWriteArrayList<String>()
  }
}

class BackendFileStructureHostTest {
  @Test
  fun `the structure of the file the client selects reaches it, and its navigate request navigates`() {
    val disposable = Disposer.newDisposable()
    try {
      // Tied to the disposable, so the dispose in finally unregisters the provider even when an
      // assertion fails.
      StructureViewBuilderProvider.EP_NAME.point.registerExtension(LineStructureProvider(), disposable)
      val connection = AreaClient.connection
      val (_, fileEditorId, _) = AreaClient.openInEditor("Structured.txt", "hello\n")
      val model = connection.act { TestHost.solution(it).codeStructureTreeModel.also { m -> m.toolWindowVisible.set(true) } }
      // Selects the editor of the newly opened file as a frontend-originated selection change; the
      // tree is built for this file.
      connection.act { TestHost.solution(it).fileEditorsModel.selectionChanged.fire(FileEditorManagerEventModel(OriginKind.Frontend, null, fileEditorId)) }
      // Polls until the host has pushed a non-empty node list to the client.
      val nodes = waitFor("the structure") { connection.act { model.treeNodes.valueOrNull?.nodes?.takeIf { it.isNotEmpty() } } }
      assertEquals(listOf("Structured.txt", "hello"), nodes.map { it.text })
      // The nodes come as a flat list in which children are indices: the root's [1] points at the
      // node at index 1, "hello".
      assertEquals(listOf(1), nodes[0].children)
      // Sends the id of the "hello" node, so the host should call that element's navigate.
      connection.act { model.navigateTo.fire(CodeStructureNavigateTo(nodes[1].id, true)) }
      waitFor("the navigation") { LineStructureProvider.navigated.takeIf { it == listOf("hello") } }
    }
    finally {
      Disposer.dispose(disposable)
    }
  }
}
