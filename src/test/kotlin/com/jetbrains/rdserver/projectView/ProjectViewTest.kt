/*
 * Tests the Project view that a remote client gets from the host through the protocol model. It
 * covers the async pane's nodes, expanding and navigating, drag and drop inside the tree, from the
 * client's file system and out to it, and paste and delete run as editor actions with a tree
 * selection. It also covers write permissions, selection requests, select-in, and action updates
 * that see the selection. Each test writes files under the project directory and calls updatePane
 * so the pane picks them up. It then finds nodes by name and parent with node and acts on them by
 * their ids.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.FileSelectInContext
import com.intellij.ide.SelectInManager
import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.ProjectViewListener
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.jetbrains.codeWithMe.model.DndFileFromClientFsToBackend
import com.jetbrains.codeWithMe.model.getUserPermissionModel
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.getUIAutomationInteractionModel
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.clipboardModel
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.portForwarding.Forwarding
import com.jetbrains.thinclient.ThinClient
import java.util.UUID
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.codeWithMe.model.DndFileFromBackendToClientFs
import com.jetbrains.codeWithMe.model.DndFileFromBackendToClientFsResult
import com.jetbrains.codeWithMe.model.DndItemsInsideSelf
import com.jetbrains.codeWithMe.model.RdProjectViewAsyncPane
import com.jetbrains.codeWithMe.model.RdProjectViewItem
import com.jetbrains.codeWithMe.model.RdProjectViewNavigation
import com.jetbrains.codeWithMe.model.RdProjectViewSelectRequest
import com.jetbrains.codeWithMe.model.getProjectViewModel
import com.jetbrains.codeWithMe.model.newNotificationsModel
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.CustomDataModel
import com.jetbrains.rd.ide.model.CustomDataTimestampModel
import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.Guest
import com.jetbrains.rdserver.requests.execute
import com.jetbrains.rdserver.requests.openInEditor
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProjectViewTest {
  /**
   * basePath!! throws if the project has no base path. Each test uses its own pv-prefixed names
   * under this directory, so tests sharing the project do not collide.
   */
  private val base = Path.of(TestHost.project.basePath!!)

  /** The client's (by default the guest's) Project pane, once the host has sent it. */
  private fun pane(connection: ThinClient.Connection = Guest.connection): RdProjectViewAsyncPane {
    // The project is loaded for the connection before its solution model is read.
    TestHost.loadProject(connection)
    return waitFor("the Project pane") {
      // The block stays null until a pane of the async type with id "ProjectPane" is in the
      // client's model.
      connection.act { TestHost.solution(it).getProjectViewModel().panes.filterIsInstance<RdProjectViewAsyncPane>().firstOrNull { p -> p.id == "ProjectPane" } }
    }
  }

  /**
   * A node's name is the text of all its presentation fragments joined, e.g. fragments "pv" and
   * "Dir" give "pvDir".
   */
  private val RdProjectViewItem.name: String get() = descriptor.presentation.joinToString("") { it.text }

  /** Waits for the node of [name] under the node [parent] (null: the project's directory) in the client's tree. */
  private fun RdProjectViewAsyncPane.node(name: String, parent: Int?, connection: ThinClient.Connection = Guest.connection): Int =
    waitFor("$name in the client's tree") { connection.act { items.entries.firstOrNull { it.value.parentId == parent && it.value.name == name }?.key } }

  /**
   * As the controller, the only remote client, on a host that shows a client its dialogs: has [transfer] bring the file
   * [name] of the controller's file system into the project's new directory [dir] (its node in the controller's tree),
   * accepts the copy dialog the controller is shown, and waits for the copy there, opened for the controller.
   */
  private fun copiedFromController(name: String, dir: String, transfer: (ThinClient.Connection, RdProjectViewAsyncPane, Int, RemoteFileAddress) -> Unit) {
    // The directory has to exist before updatePane so that its node reaches the controller's tree.
    Files.createDirectories(base.resolve(dir))
    Forwarding.dropGuests()
    val connection = Controller.connection
    val pane = pane(connection)
    updatePane()
    val node = pane.node(dir, null, connection)
    // A random UUID gives every call a new address for the file on the client's side.
    val file = RemoteFileAddress(name, UUID.randomUUID())
    val dialogs = connection.act {
      // The content served is the bytes of the file name from the chunk's offset to the end. minOf
      // clamps the offset, so for "Pasted.txt" (10 bytes) offset 0 returns all 10 bytes and offset
      // 10 or more returns an empty array. The check at the end relies on this content.
      it.fileTransmissionModel.readFromClient.set { chunk -> name.toByteArray().let { b -> b.copyOfRange(minOf(chunk.offset.toInt(), b.size), b.size) } }
      // The live list of the client's open dialogs is captured here and polled once the transfer
      // starts.
      it.getUIAutomationInteractionModel().activeDialogs
    }
    // The property is "false" only while the transfer and the dialog run. The finally block sets
    // it back to "true" even when the dialog wait fails.
    System.setProperty("idea.remote.dev.host", "false")
    try {
      transfer(connection, pane, node, file)
      val dialog = waitFor("the copy dialog on the client") { connection.act { dialogs.firstOrNull { it.title == "Copy" } } }
      // The client accepts the dialog and then takes it off its active list.
      connection.act { dialog.result.set(DialogResult.OK) }
      connection.act { dialogs.remove(dialog) }
    }
    finally {
      System.setProperty("idea.remote.dev.host", "true")
    }
    waitFor("the copy opened for the client") { TestHost.editorOf(TestHost.controller, "$dir/$name") }
    // The copy must hold exactly the bytes that readFromClient served, which are the file's own
    // name.
    assertEquals(name, Files.readString(base.resolve("$dir/$name")))
  }

  /**
   * Waits for the client's tree to select the node [name] of the file in the directory [dirName]; by name and path, as
   * a reloaded tree gives its nodes new ids.
   */
  private fun RdProjectViewAsyncPane.awaitSelected(name: String, dirName: String) = waitFor("$name selected in the client's tree") {
    // A missing selection, or a selected id absent from items, gives null, and the wait goes on.
    Guest.connection.act {
      // For example, Target.txt in pvSelectIn matches only a node named "Target.txt" whose path
      // ends with "/pvSelectIn/Target.txt".
      selection.value?.let { items[it] }?.takeIf { it.name == name && it.descriptor.path?.endsWith("/$dirName/$name") == true }
    }
  }

  /** The stamps of an action the client updates or runs with [node] selected in its tree. */
  private fun selectionStamps(node: Int): ActionTimestampSetModel {
    // For node 7 the data is {"paneId":"ProjectPane","ids":[7]}.
    val selection = CustomDataModel("backend.project.view.selection", """{"paneId":"ProjectPane","ids":[$node]}""")
    // The stamps carry the project's id together with the selection data.
    return ActionTimestampSetModel(listOf(ProjectTimestampModel(TestHost.project.getRdProjectId()), CustomDataTimestampModel(listOf(selection))))
  }

  /** The client's request to run the action [actionId] on the node [node] it selects in its tree, from an editor it opens. */
  private fun ThinClient.Connection.runOnSelected(actionId: String, node: Int) {
    // An empty editor is opened only to have an editor id for the action request.
    val (_, _, editor) = openInEditor("PvAction.txt", "")
    // single() fails unless exactly one response comes back, and that response must be a success.
    assertInstanceOf(RdSuccessResponse::class.java, execute(RdCallEditorActionRequest(actionId, editor, selectionStamps(node), null)).single())
  }

  /** Files the test wrote reach the pane with its next update, as after a change the IDE sees. */
  private fun updatePane() = TestHost.onEdt {
    val hostPane = ProjectView.getInstance(TestHost.project).getProjectViewPaneById("ProjectPane")
    // Publishes paneUpdateScheduled for the host's own Project pane on the EDT.
    TestHost.project.messageBus.syncPublisher(ProjectViewListener.TOPIC).paneUpdateScheduled(hostPane)
  }

  @Test
  fun `the client gets the project's files, a directory's files when it expands it, and opens a file it navigates to`() {
    Files.createDirectories(base.resolve("pvDir"))
    Files.writeString(base.resolve("pvDir/Inner.txt"), "inner")
    val pane = pane()
    updatePane()
    // A null parent means a node directly under the project's directory.
    val dir = pane.node("pvDir", null)
    // The directory's children reach the client only after it asks to expand it.
    Guest.connection.act { pane.expand.start(Lifetime.Eternal, dir) }
    val inner = pane.node("Inner.txt", dir)
    // The expected path is built with forward slashes, so on Windows the backslashes of base are
    // replaced.
    assertEquals("${base.toString().replace('\\', '/')}/pvDir/Inner.txt", Guest.connection.act { pane.items[inner]!!.descriptor.path })

    Guest.connection.act { pane.navigate.start(Lifetime.Eternal, RdProjectViewNavigation(listOf(inner), true, false)) }
    // Navigating with the node's id must open the file in an editor of the guest.
    waitFor("the file to open for the client") { TestHost.editorOf(Guest.client, "pvDir/Inner.txt") }
  }

  @Test
  fun `nodes the client drops on a directory are copied or moved there, the ones it deletes deleted, and the client's tree follows`() {
    Files.createDirectories(base.resolve("pvFrom"))
    Files.createDirectories(base.resolve("pvTo"))
    Files.writeString(base.resolve("pvFrom/Copied.txt"), "copied")
    Files.writeString(base.resolve("pvFrom/Moved.txt"), "moved")
    val pane = pane()
    updatePane()
    val from = pane.node("pvFrom", null)
    val to = pane.node("pvTo", null)
    Guest.connection.act {
      pane.expand.start(Lifetime.Eternal, from)
      pane.expand.start(Lifetime.Eternal, to)
    }
    val copied = pane.node("Copied.txt", from)
    val moved = pane.node("Moved.txt", from)

    Guest.connection.act { pane.dnd.start(Lifetime.Eternal, DndItemsInsideSelf(listOf(copied), to, RdDndActionType.Copy, RdDndOrderType.Inside)) }
    waitFor("the copy") { Files.exists(base.resolve("pvTo/Copied.txt")).takeIf { it } }
    // A copy leaves the source in place.
    assert(Files.exists(base.resolve("pvFrom/Copied.txt")))

    Guest.connection.act { pane.dnd.start(Lifetime.Eternal, DndItemsInsideSelf(listOf(moved), to, RdDndActionType.Move, RdDndOrderType.Inside)) }
    waitFor("the move") { Files.exists(base.resolve("pvTo/Moved.txt")).takeIf { it } }
    // A move removes the source.
    assertFalse(Files.exists(base.resolve("pvFrom/Moved.txt")))
    pane.node("Moved.txt", to)
    // After the move, the tree must drop the old node, not only add a new node under pvTo.
    waitFor("the moved node gone from its old directory") {
      Guest.connection.act { pane.items.values.none { it.parentId == from && it.descriptor.path?.endsWith("/Moved.txt") == true } }.takeIf { it }
    }

    // The copied id still names pvFrom/Copied.txt, because the copy did not touch it, so this
    // deletes the original.
    Guest.connection.runOnSelected("\$Delete", copied)
    waitFor("the deletion") { Files.notExists(base.resolve("pvFrom/Copied.txt")).takeIf { it } }
  }

  @Test
  fun `a guest without write access, which it cannot give itself, is told it cannot move or copy nodes, deletes none, and copies once the host grants it`() {
    Files.createDirectories(base.resolve("pvKept/Into"))
    Files.writeString(base.resolve("pvKept/Kept.txt"), "kept")
    val reader = TestHost.connectGuest(TestHost.newClient("reader"))
    try {
      // The guest writes full access into its own permission model, and the tests below expect
      // that write to grant nothing.
      reader.act { PermissionModel.FULL_ACCESS.writeTo(it.getUserPermissionModel()) }
      val pane = pane(reader)
      updatePane()
      val dir = pane.node("pvKept", null, reader)
      val notifications = reader.act {
        pane.expand.start(Lifetime.Eternal, dir)
        it.newNotificationsModel.notifications
      }
      val kept = pane.node("Kept.txt", dir, reader)
      val into = pane.node("Into", dir, reader)
      for ((type, name) in listOf(RdDndActionType.Move to "Move", RdDndActionType.Copy to "Copy")) {
        reader.act { pane.dnd.start(Lifetime.Eternal, DndItemsInsideSelf(listOf(kept), into, type, RdDndOrderType.Inside)) }
        // Each refused drop must bring a notification titled "Cannot execute Move" or "Cannot
        // execute Copy".
        waitFor("the guest told it cannot $name") { reader.act { notifications.values.firstOrNull { it.title == "Cannot execute $name" } } }
      }
      reader.runOnSelected("\$Delete", kept)
      // Neither the delete nor either drop may have changed the files.
      assertTrue(Files.exists(base.resolve("pvKept/Kept.txt")))
      assertFalse(Files.exists(base.resolve("pvKept/Into/Kept.txt")))

      // The host writes full access on the EDT through the guest's protocol, and after that the
      // same copy succeeds.
      TestHost.onEdt { PermissionModel.FULL_ACCESS.writeTo(reader.protocol.getUserPermissionModel()) }
      reader.act { pane.dnd.start(Lifetime.Eternal, DndItemsInsideSelf(listOf(kept), into, RdDndActionType.Copy, RdDndOrderType.Inside)) }
      waitFor("the copy once the host lets the guest write") { Files.exists(base.resolve("pvKept/Into/Kept.txt")).takeIf { it } }
    }
    finally {
      // The extra guest is disconnected even when an assertion fails.
      reader.terminate()
    }
  }

  @Test
  fun `a file the client drops from its own file system on a folder is copied there through the copy dialog it is shown`() =
    copiedFromController("Dropped.txt", "pvDropped") { connection, pane, dir, file ->
      connection.act { pane.dnd.start(Lifetime.Eternal, DndFileFromClientFsToBackend(listOf(file), dir, RdDndActionType.Copy, RdDndOrderType.Inside)) }
    }

  @Test
  fun `files the client copied, pasted into a folder of its tree, are copied there through the copy dialog it is shown`() =
    copiedFromController("Pasted.txt", "pvPasted") { connection, _, dir, file ->
      connection.act { it.clipboardModel.content.set(ClipboardContent(null, listOf(file), internal = false)) }
      // Runs the paste action with the directory node selected, after the clipboard holds the
      // client's file with internal = false.
      connection.runOnSelected("\$Paste", dir)
    }

  @Test
  fun `files the client drags out of the tree are offered to it for transfer, directories left out`() {
    Files.createDirectories(base.resolve("pvOut/Sub"))
    Files.writeString(base.resolve("pvOut/Out.txt"), "out")
    val pane = pane()
    updatePane()
    val dir = pane.node("pvOut", null)
    Guest.connection.act { pane.expand.start(Lifetime.Eternal, dir) }
    val out = pane.node("Out.txt", dir)
    val sub = pane.node("Sub", dir)

    // The drag holds both a file and a directory.
    val task = Guest.connection.act { pane.dnd.start(Lifetime.Eternal, DndFileFromBackendToClientFs(listOf(out, sub), RdDndActionType.Copy, RdDndOrderType.Inside)) }
    // The wait continues until the drop's task has a successful result.
    val result = waitFor("the drop's result") { task.result.valueOrNull as? RdTaskResult.Success }.value
    // The result lists only the file; the directory Sub is left out.
    assertEquals(listOf("Out.txt"), (result as DndFileFromBackendToClientFsResult).files.map { it.name })
  }

  @Test
  fun `a file the client asks to select is selected in the client's tree, its directory loaded on the way`() {
    Files.createDirectories(base.resolve("pvSelect"))
    Files.writeString(base.resolve("pvSelect/Selected.txt"), "selected")
    val pane = pane()
    updatePane()
    // Only the top-level node is awaited, and pvSelect is not expanded, so the select request must
    // load its children itself.
    pane.node("pvSelect", null)

    // The file is named by its absolute path on the host.
    Guest.connection.act { pane.select.fire(RdProjectViewSelectRequest(null, base.resolve("pvSelect/Selected.txt").toString(), false)) }
    pane.awaitSelected("Selected.txt", "pvSelect")
  }

  @Test
  fun `select-in for a client goes to the remote target, which selects the file in the client's tree, while the host's own select-in does not`() {
    Files.createDirectories(base.resolve("pvSelectIn"))
    Files.writeString(base.resolve("pvSelectIn/Target.txt"), "target")
    val pane = pane()
    updatePane()
    val file = LocalFileSystem.getInstance().findFileByNioFile(base.resolve("pvSelectIn/Target.txt"))!!
    val context = FileSelectInContext(TestHost.project, file)
    val targets = SelectInManager.getInstance(TestHost.project).targetList
    // Without a client id, the first target that can select the file is not the backend group
    // target.
    assertFalse(targets.first { it.canSelect(context) } is BackendProjectViewSelectInGroupTarget)

    TestHost.onEdt {
      // Under the guest's client id, the same search must return the backend group target. Calling
      // it must then select the file in the guest's tree.
      ClientId.withClientId(Guest.client.clientId) {
        val target = targets.first { it.canSelect(context) }
        assertTrue(target is BackendProjectViewSelectInGroupTarget, "$target")
        target.selectIn(context, false)
      }
    }
    pane.awaitSelected("Target.txt", "pvSelectIn")
  }

  @Test
  fun `an action the client updates with its tree selection sees the selected file`() {
    Files.writeString(base.resolve("PvSelected.txt"), "selected")
    val pane = pane()
    updatePane()
    val node = pane.node("PvSelected.txt", null)
    // Every update call that has a virtual file adds that file's name, so the assert below expects
    // exactly one such call, with PvSelected.txt.
    val files = CopyOnWriteArrayList<String>()
    ActionManager.getInstance().registerAction("Test.OnSelection", object : AnAction() {
      override fun update(e: AnActionEvent) { e.getData(CommonDataKeys.VIRTUAL_FILE)?.let { files += it.name } }
      override fun actionPerformed(e: AnActionEvent) {}
    })
    try {
      val stamps = selectionStamps(node)
      val model = Guest.connection.act { it.getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() } }
      waitFor("the update answered") {
        // runCatching turns a failed call into null, so the wait retries until the update for the
        // "ProjectViewPopup" place is answered.
        runCatching { runBlocking { model.updateAction.startSuspending(AsyncActionUpdateRequest("Test.OnSelection", "ProjectViewPopup", stamps)) } }.getOrNull()
      }
      assertEquals(listOf("PvSelected.txt"), files)
    }
    finally {
      // The test action is unregistered even when the test fails.
      ActionManager.getInstance().unregisterAction("Test.OnSelection")
    }
  }
}
