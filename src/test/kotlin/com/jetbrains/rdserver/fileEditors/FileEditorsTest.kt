/*
 * Tests the host's file-editor protocol with one connected client. Each test writes a file into
 * the project folder and gets its protocol id from the VFS model. It then opens, selects, closes
 * or decorates that file through FileEditorsModel, and checks the host's per-client state through
 * GuestFileEditorManager and FileEditorManager under the client's ClientId. The host reacts
 * asynchronously, so results are awaited with waitFor. Each block passed to waitFor returns null
 * until the awaited state holds, usually by turning a false Boolean into null with takeIf. Every
 * test calls TestHost.loadProject first, before it uses projectFile or model.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.codeWithMe.model.RdFindFileParams
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.ide.model.FailedRequestComposite
import com.jetbrains.rd.ide.model.FileEditorManagerEventModel
import com.jetbrains.rd.ide.model.FileEditorsModel
import com.jetbrains.rd.ide.model.OriginKind
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.FileFoundWithNewId
import com.jetbrains.rd.ide.model.RdFileIdNew
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RequestCompositeQuery
import com.jetbrains.rd.ide.model.SuccessfulRequestComposite
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextEditorModel
import com.jetbrains.rd.ide.model.TopBottomComponentUpdate
import com.jetbrains.rd.ide.model.TopBottomComponentUpdateType
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.codeWithMe.model.getUserPermissionModel
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JButton
import javax.swing.JPanel

/**
 * All tests share the single AreaClient connection and the base path of the host project, read
 * once when the test instance is created; the !! fails construction if the project has no base
 * path.
 */
class FileEditorsTest {
  private val connection = AreaClient.connection
  private val base = TestHost.project.basePath!!

  /**
   * Each access runs through connection.act and looks up the solution's model again, so callers
   * never hold a model from an earlier solution.
   */
  private val model: FileEditorsModel
    get() = connection.act { TestHost.solution(it).fileEditorsModel }

  /**
   * Writes the text, replacing any file of that name, and finds the host's VirtualFile for it. It
   * then asks the client-side VFS model, synchronously, for the protocol id of the same absolute
   * path. Both lookups end in !!, so the helper throws if either side cannot see the new file.
   */
  private fun projectFile(name: String, text: String = "editor\n"): Pair<VirtualFile, RdFileId> {
    Files.writeString(Path.of(base, name), text)
    val file = LocalFileSystem.getInstance().findFileByNioFile(Path.of(base, name))!!
    val id = connection.act { it.vfsModel.findFile.sync(RdFindFileParams(null, "$base/$name", false, false))!!.fileId }
    return file to id
  }

  /**
   * Requests a composite with no URL to fall back on; any response other than
   * SuccessfulRequestComposite fails the test right here instead of later.
   */
  private fun openOnClient(fileId: RdFileId): RdFileEditorCompositeId =
    assertInstanceOf(SuccessfulRequestComposite::class.java, model.requestComposite.sync(RequestCompositeQuery(fileId, null))).compositeId

  /**
   * The check runs under the client's ClientId, so FileEditorManager answers for the editors
   * opened for that client.
   */
  private fun isOpenForClient(file: VirtualFile): Boolean =
    ClientId.withClientId(AreaClient.client.clientId) { FileEditorManager.getInstance(TestHost.project).isFileOpen(file) }

  @Test
  fun `a file the client asks for opens as a composite with a text editor of the client's bound to a text control, and closing it on the client closes it on the host`() {
    TestHost.loadProject(connection)
    val (file, fileId) = projectFile("Composite.txt")
    val response = model.requestComposite.sync(RequestCompositeQuery(fileId, null))
    val compositeId = assertInstanceOf(SuccessfulRequestComposite::class.java, response).compositeId
    assertTrue(isOpenForClient(file))

    // The composite must hold exactly one editor, and its model is expected to be a text editor
    // that names the text control backing it.
    val editorModel = connection.act { model.composites[compositeId]!!.editors.single().model }
    val textControlId = assertInstanceOf(TextEditorModel::class.java, editorModel).textControlId
    // The text control is registered under its document in documentsOperationModel, keyed by the
    // same TextControlId the editor model carries.
    val textControl = connection.act { it.documentsOperationModel.documents[textControlId.documentId]!!.textControls[textControlId]!! }
    assertTrue(textControl.backendReadyForEvents.value)
    // The text control id carries the client's id as a plain value, which ties the control to this
    // one client.
    assertEquals(AreaClient.client.clientId.value, textControlId.clientId)
    // On the host, the composite's single editor is tagged with the client that owns it.
    val fileEditor = GuestFileEditorManager.getInstance(TestHost.projectSession(AreaClient.client)).getComposite(file)!!.allEditors.single()
    assertEquals(AreaClient.client.clientId, ClientFileEditorManager.getClientId(fileEditor))

    // Collects every text control id the host reports as released; a thread-safe list, since the
    // advise callback and the waiting test may run on different threads.
    val released = CopyOnWriteArrayList<TextControlId>()
    val listening = LifetimeDefinition()
    try {
      // The subscription must exist before the composite is removed, or the release event could be
      // missed; it is bounded by listening, which the finally block terminates.
      connection.act { it.documentsOperationModel.hostReleasedEditor.advise(listening) { id -> released += id } }
      // Removing the composite from the client's map is how the client closes it; the host is
      // expected to close the file in response.
      connection.act { model.composites.remove(compositeId) }
      waitFor("the file closed on the host") { (!isOpenForClient(file)).takeIf { it } }
      // singleOrNull returns the id only when it was released exactly once, so a missing or a
      // repeated release keeps the wait going until it times out.
      waitFor("the editor released") { released.singleOrNull { it == textControlId } }
      // Once released, the editor no longer has an owning client.
      assertEquals(null, ClientFileEditorManager.getClientId(fileEditor))
    }
    finally {
      listening.terminate()
    }
  }

  @Test
  fun `a file the host opens for the client reaches it with a request to show it, and a file the client may not open gets no composite`() {
    TestHost.loadProject(connection)
    val (file, _) = projectFile("HostOpened.txt")
    // Opened on the EDT under the client's ClientId, so the host opens the file for that client;
    // openFile returns the host-side composite used below to find its protocol id.
    val composite = TestHost.onEdt {
      ClientId.withClientId(AreaClient.client.clientId) {
        FileEditorManagerEx.getInstanceEx(TestHost.project).openFile(file, FileEditorOpenOptions(requestFocus = true))
      }
    }
    assertTrue(isOpenForClient(file))
    val session = TestHost.projectSession(AreaClient.client)
    assertEquals(file, GuestFileEditorManager.getInstance(session).getSelectedFile())
    // compositeToId maps the host composite to the id it is known by on the client.
    val compositeId = BackendFileEditorHost.getInstance(session).compositeToId[composite]!!
    // The composite can reach the client after openFile has returned, so its model is awaited.
    val compositeModel = waitFor("the composite on the client") { connection.act { model.composites[compositeId] } }
    // The requestFocus = true passed to openFile reaches the client as the openWithFocus request.
    assertTrue(compositeModel.openWithFocus.valueOrNull!!.requestFocus)

    // The file holds 21 * 1024 * 1024 characters of "x", and the test expects the request for it
    // to fail and leave the file closed.
    val (large, largeId) = projectFile("Large.txt", "x".repeat(21 * 1024 * 1024))
    assertInstanceOf(FailedRequestComposite::class.java, model.requestComposite.sync(RequestCompositeQuery(largeId, null)))
    assertFalse(isOpenForClient(large))
  }

  @Test
  fun `closing one copy of a file the client has open twice closes that copy alone, on the client too`() {
    TestHost.loadProject(connection)
    val (file, _) = projectFile("Copies.txt")
    val session = TestHost.projectSession(AreaClient.client)
    val manager = GuestFileEditorManager.getInstance(session)
    val copies = TestHost.onEdt {
      ClientId.withClientId(AreaClient.client.clientId) {
        // reuseOpen = false makes the second openFile call open a new copy instead of reusing the
        // first, so List(2) yields two distinct composites.
        List(2) { FileEditorManagerEx.getInstanceEx(TestHost.project).openFile(file, FileEditorOpenOptions(reuseOpen = false)) }
      }
    }.map { BackendFileEditorHost.getInstance(session).compositeToId[it]!! }
    waitFor("both copies on the client") { connection.act { copies.all { model.composites.containsKey(it) } }.takeIf { it } }
    // With closeAllCopies = false only one copy closes, so exactly one of the two ids should leave
    // the client's map.
    TestHost.onEdt { manager.closeFile(file, closeAllCopies = false) }
    // The filter keeps the ids still present on the client; the wait ends when one of the two is
    // left.
    waitFor("one copy left on the client") { connection.act { copies.filter { model.composites.containsKey(it) } }.takeIf { it.size == 1 } }
    assertEquals(1, manager.getAllComposites(file).size)
    // Closes the remaining copy as well, so the file is not left open for the client.
    TestHost.onEdt { manager.closeFile(file, closeAllCopies = true) }
  }

  @Test
  fun `a composite asked for by a file id the host does not know is found again by its URL, and fails without one`() {
    TestHost.loadProject(connection)
    val (file, fileId) = projectFile("Renamed.txt")
    // An id the host never handed out; only the URL sent with it can lead back to the file.
    val unknown = RdFileIdNew(Int.MAX_VALUE, Int.MAX_VALUE, 0)
    // With a URL, the host finds the file and answers with its current id instead of a composite,
    // so the client has to ask again with that id.
    assertEquals(FileFoundWithNewId(fileId), model.requestComposite.sync(RequestCompositeQuery(unknown, file.url)))
    assertInstanceOf(FailedRequestComposite::class.java, model.requestComposite.sync(RequestCompositeQuery(unknown, null)))
    // Neither request opened anything for the client.
    assertFalse(isOpenForClient(file))
  }

  @Test
  fun `with composites built in the background, the client's composite comes as a deferred one that gets its model, and is listed among the opened ones`() {
    TestHost.loadProject(connection)
    // The registry flag switches GuestFileEditorManager to building composites in the background;
    // the finally block sets it back to false.
    val async = Registry.get(GuestFileEditorManager.IS_ASYNC_ENABLED_REGISTRY_KEY)
    async.setValue(true)
    try {
      val (file, fileId) = projectFile("Deferred.txt")
      val compositeId = assertInstanceOf(SuccessfulRequestComposite::class.java, model.requestComposite.sync(RequestCompositeQuery(fileId, null))).compositeId
      // In this mode the returned id indexes backendDeferredComposites, not composites, and the
      // entry exists as soon as the request returns.
      val deferred = connection.act { model.backendDeferredComposites[compositeId]!! }
      // The deferred entry's model is filled in later, so it is awaited until valueOrNull is no
      // longer null.
      val compositeModel = waitFor("the deferred composite's model") { deferred.model.valueOrNull }
      assertEquals(fileId, compositeModel.fileId)
      assertInstanceOf(TextEditorModel::class.java, compositeModel.editors.single().model)
      assertTrue(isOpenForClient(file))
      // Filtering the full list down to this id checks that it is listed exactly once, whatever
      // else is open.
      assertEquals(listOf(compositeId), model.requestOpenedBackendComposites.sync(Unit).map { it.compositeId }.filter { it == compositeId })

      // Removing the deferred entry closes the file on the host, just as removing a regular
      // composite does.
      connection.act { model.backendDeferredComposites.remove(compositeId) }
      waitFor("the file closed on the host") { (!isOpenForClient(file)).takeIf { it } }
      // After closing, the composite no longer appears among the opened ones.
      assertEquals(emptyList<Any>(), model.requestOpenedBackendComposites.sync(Unit).filter { it.compositeId == compositeId })
    }
    finally {
      async.setValue(false)
    }
  }

  @Test
  fun `the client selecting one of its editors selects it in the client's file editor manager, and a selection sent as the host's own is ignored`() {
    TestHost.loadProject(connection)
    val (first, firstId) = projectFile("SelectedFirst.txt")
    val (second, secondId) = projectFile("SelectedSecond.txt")
    val composites = listOf(openOnClient(firstId), openOnClient(secondId))
    val manager = GuestFileEditorManager.getInstance(TestHost.projectSession(AreaClient.client))
    try {
      // Each composite holds a single editor, and these editor ids are what selection events refer
      // to.
      val (firstEditor, secondEditor) = connection.act { composites.map { model.composites[it]!!.editors.single().id } }
      // A Frontend event from no previous editor to the second one selects the second file in the
      // client's manager.
      connection.act { model.selectionChanged.fire(FileEditorManagerEventModel(OriginKind.Frontend, null, secondEditor)) }
      waitFor("the second file selected") { manager.getSelectedFile()?.takeIf { it == second } }
      // A Frontend event from the second editor to the first switches the selection back.
      connection.act { model.selectionChanged.fire(FileEditorManagerEventModel(OriginKind.Frontend, secondEditor, firstEditor)) }
      waitFor("the first file selected") { manager.getSelectedFile()?.takeIf { it == first } }
      assertEquals(manager.getComposite(first)!!.allEditors.single(), manager.getSelectedEditor())

      // Sent with Backend origin, the same kind of event is expected to leave the selection on the
      // first file.
      connection.act { model.selectionChanged.fire(FileEditorManagerEventModel(OriginKind.Backend, firstEditor, secondEditor)) }
      assertEquals(first, manager.getSelectedFile())
    }
    finally {
      // Both composites are removed even if an assertion failed, so neither file stays open for
      // the client.
      connection.act { composites.forEach { model.composites.remove(it) } }
    }
  }

  @Test
  fun `a panel the host shows above the client's editor reaches the client, disabled while the client may not write, and is taken away when removed`() {
    TestHost.loadProject(connection)
    val (file, fileId) = projectFile("Panels.txt")
    val compositeId = openOnClient(fileId)
    // Holds the top and bottom panels the client currently shows, keyed by component id.
    val panels = ConcurrentHashMap<String, TopBottomComponentUpdate>()
    val listening = LifetimeDefinition()
    try {
      connection.act {
        // ADD updates store the panel under its id; any other update type removes that id.
        model.composites[compositeId]!!.editors.single().model.topBottomComponentsUpdates.advise(listening) { updates ->
          updates.forEach { if (it.type == TopBottomComponentUpdateType.ADD) panels[it.componentId] = it else panels.remove(it.componentId) }
        }
      }
      // Collects the enabled flags of all non-text controls in a panel. A single-element set means
      // they all agree: a panel whose controls are all enabled gives {true}, a mixed one gives
      // {true, false}, and a panel with no such controls gives an empty set that never matches.
      fun enabled(update: TopBottomComponentUpdate) = update.beControl!!.descendants().filter { it !is BeAbstractText }.map { it.enabled.value }.toSet()
      /** The one panel the client shows, once its controls are [enabled] or not. */
      fun shown(enabled: Boolean) = waitFor("the panel on the client, enabled: $enabled") {
        panels.values.singleOrNull()?.takeIf { enabled(it) == setOf(enabled) }
      }
      // The host-side composite for the client, which is the one the panel is added to.
      val composite = GuestFileEditorManager.getInstance(TestHost.projectSession(AreaClient.client)).getComposite(file)!!
      val panel = JPanel().apply { add(JButton("Apply")) }
      // Adding a Swing panel above the editor on the EDT should send one ADD update whose control
      // tree mirrors the panel.
      TestHost.onEdt { composite.addTopComponent(composite.allEditors.single(), panel) }
      assertTrue(shown(true).isTop)

      try {
        // Making the client read-only should disable the panel's button.
        TestHost.onEdt { PermissionModel.READONLY.writeTo(connection.protocol.getUserPermissionModel()) }
        shown(false)
      }
      finally {
        // Full access is restored in finally, so a failed wait for the disabled panel does not
        // leave the client read-only.
        TestHost.onEdt { PermissionModel.FULL_ACCESS.writeTo(connection.protocol.getUserPermissionModel()) }
      }
      shown(true)
      // Removing the Swing panel should send an update that removes it from panels.
      TestHost.onEdt { composite.removeTopComponent(composite.allEditors.single(), panel) }
      waitFor("the panel taken away on the client") { panels.isEmpty().takeIf { it } }
    }
    finally {
      // The listener stops before the composite is removed, so its removal produces no more
      // updates into panels.
      listening.terminate()
      connection.act { model.composites.remove(compositeId) }
    }
  }
}
