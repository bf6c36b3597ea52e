/*
 * Exercises navigation requests sent from AreaClient's side of the connection. The first test
 * writes files in and just outside the project and sends NavigationByPath and NavigationByFileId
 * through the project's ProjectDocumentOperationModel. It uses both a sync call that answers
 * whether it navigated and a fired signal, then waits for the client's editors. The second turns a
 * Navigatable into an RPC id and navigates by it through NavigatableApi. The third registers a
 * tooltip link handler and checks that only a click from the client's own editor reaches it.
 */
package com.jetbrains.rdserver.navigation

import com.intellij.codeInsight.hint.TooltipLinkHandler
import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.intellij.pom.Navigatable
import com.jetbrains.codeWithMe.model.RdFindFileParams
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.ide.model.KernelAwareTextControlId
import com.jetbrains.rd.ide.model.Navigation
import com.jetbrains.rd.ide.model.NavigationByFileId
import com.jetbrains.rd.ide.model.NavigationByPath
import com.jetbrains.rd.ide.model.NavigationModel
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.TooltipLinkClick
import com.jetbrains.rd.ide.model.ProjectDocumentOperationModel
import com.jetbrains.rd.ide.model.getSolutionModel
import com.jetbrains.rd.platform.codeWithMe.navigation.NavigatableApi
import com.jetbrains.rd.platform.codeWithMe.navigation.NavigatableDto
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.ClientEditor
import com.jetbrains.rdserver.requests.AreaClient
import fleet.rpc.remoteApiDescriptor
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class NavigationTest {
  private val connection = AreaClient.connection
  private val projectId = TestHost.project.getRdProjectId()

  /**
   * Lazy, so the solution is looked up on first use; single fails if no solution or several carry
   * the project's id.
   */
  private val model by lazy {
    connection.act { protocol ->
      val solution = protocol.getSolutionModel().solutions.values.single { it.projectId == projectId }
      // Returns the model already attached to the solution, or attaches a new one.
      solution.getOrCreateExtension(ProjectDocumentOperationModel::class) { ProjectDocumentOperationModel() }
    }
  }

  /**
   * sync waits for the host's answer: true if it navigated.
   */
  private fun navigateAsync(navigation: Navigation): Boolean = model.navigateAsync.sync(navigation)

  @Test
  fun `the client opens project files by path, asking or telling, and by file id, but no path outside the project`() {
    val base = TestHost.project.basePath!!
    Files.writeString(java.nio.file.Path.of(base, "ByPath.txt"), "by path")
    Files.writeString(java.nio.file.Path.of(base, "Told.txt"), "told")
    Files.writeString(java.nio.file.Path.of(base, "ById.txt"), "by id")
    Files.writeString(java.nio.file.Path.of(base).parent.resolve("Outside.txt"), "outside")

    // A relative path leaving the project must be refused; the file exists, so false is not a
    // missing-file answer.
    assertFalse(navigateAsync(NavigationByPath(projectId, "../Outside.txt", 0)))
    assert(navigateAsync(NavigationByPath(projectId, "ByPath.txt", 3)))
    waitFor("the file opened by path") { TestHost.editorOf(AreaClient.client, "ByPath.txt") }
    // fire sends without an answer, so only the opened editor shows that it worked.
    connection.act { model.navigate.fire(NavigationByPath(projectId, "Told.txt", 1)) }
    waitFor("the file the client told to open") { TestHost.editorOf(AreaClient.client, "Told.txt") }

    // The file id comes from the client's VFS lookup of the absolute path.
    val fileId = connection.act { it.vfsModel.findFile.sync(RdFindFileParams(null, "$base/ById.txt", false, false))!!.fileId }
    assert(navigateAsync(NavigationByFileId(projectId, fileId, 0)))
    waitFor("the file opened by id") { TestHost.editorOf(AreaClient.client, "ById.txt") }
  }

  @Test
  fun `a navigatable sent over RPC is navigated to when the client asks by its id`() {
    val navigated = mutableListOf<Boolean>()
    val navigatable = object : Navigatable {
      override fun navigate(requestFocus: Boolean) { navigated += requestFocus }
    }
    val serialized = CustomTypeRpcSerializer.serializeValue(navigatable)!!
    // The DTO carries only an id, and deserializing that id must give back the same instance.
    val id = serialized.get(NavigatableDto.serializer()).id
    assertSame(navigatable, CustomTypeRpcSerializer.deserializeValue(fleet.openmap.SerializedValue.fromDeserializedValue(id, kotlinx.serialization.serializer<Int>()), Navigatable::class))
    // Calls the backend implementation directly; the recorded list shows navigate ran once with
    // requestFocus true.
    runBlocking { RemoteApiProvider.implementation(remoteApiDescriptor<NavigatableApi>())!!.navigate(id, true) }
    assertEquals(listOf(true), navigated)
  }

  @Test
  fun `a link the client clicks in a tooltip of its editor goes to the handler of the link's prefix with that editor, one of another client's editor goes nowhere`() {
    TestHost.loadProject(connection)
    val own = ClientEditor.open("Tooltip.txt")
    // Same document as the own editor but a fresh UUID, a Diff location and the controller's
    // client id, so it names none of this client's editors.
    val foreign = KernelAwareTextControlId(UUID.randomUUID().toString(), own.document.documentId, 1, TextControlLocation.Diff,
                                           TestHost.controller.clientId.value, projectId)
    val clicked = CopyOnWriteArrayList<Pair<String, Editor>>()
    val handler = object : TooltipLinkHandler() {
      override fun getPrefix(): String = "#test/"
      override fun handleLink(refSuffix: String, editor: Editor): Boolean = clicked.add(refSuffix to editor)
    }
    val disposable = Disposer.newDisposable()
    try {
      ExtensionPointName<TooltipLinkHandler>("com.intellij.codeInsight.linkHandler").point.registerExtension(handler, disposable)
      val model = connection.act { protocol -> TestHost.solution(protocol).getOrCreateExtension(NavigationModel::class) { NavigationModel() } }
      // Sent before the own click; the single click recorded below shows the foreign one reached
      // no handler.
      connection.act { model.tooltipLinkClicked.fire(TooltipLinkClick(foreign, "#test/", "foreign")) }
      connection.act { model.tooltipLinkClicked.fire(TooltipLinkClick(own.id, "#test/", "inspection")) }
      val (suffix, editor) = waitFor("the link handled") { clicked.singleOrNull() }
      assertEquals("inspection", suffix)
      // The handler receives the backend editor behind the client's own editor.
      assertSame(own.editor, editor)
    }
    finally {
      // Disposing unregisters the handler so later tests do not see it.
      Disposer.dispose(disposable)
    }
  }
}
