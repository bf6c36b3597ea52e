/*
 * Tests what the client sees of the host's files through its VFS model. The client looks files up
 * by path or id, reads their content, and hears updates while it syncs a file. The helper find
 * asks the client's protocol for a snapshot, and idOf builds on it to get a file's id from a path.
 * syncing subscribes to a file's updates and starts syncing before running its block, and
 * afterwards stops syncing and unsubscribes. The four tests cover deletion seen while syncing,
 * write requests from clients with and without write access, extra file data sent as JSON by a
 * registered provider, and a data context rebuilt from an RPC value.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileCustomDataProvider
import com.jetbrains.codeWithMe.model.RdFileSnapshot
import com.jetbrains.codeWithMe.model.RdFindFileParams
import com.jetbrains.codeWithMe.model.VirtualFileExtraDataHolder
import com.jetbrains.codeWithMe.model.getUserPermissionModel
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.codeWithMe.model.virtualFilesExtrasModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdFileIdNew
import com.jetbrains.rd.ide.model.VirtualFileTimestampModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.requests.AreaClient
import com.jetbrains.thinclient.ThinClient
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import fleet.openmap.SerializedValue
import kotlin.reflect.typeOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VfsTest {
  /**
   * The test fails at once if the project has no base path.
   */
  private val base = TestHost.project.basePath!!

  /**
   * Sends a synchronous findFile call over the client's protocol. The result is null when the host
   * finds no file, as it does for a deleted file below.
   */
  private fun ThinClient.Connection.find(params: RdFindFileParams): RdFileSnapshot? = act { it.vfsModel.findFile.sync(params) }

  /**
   * Looks the file up by path alone, with no id; !! fails the test if it is not found.
   */
  private fun ThinClient.Connection.idOf(path: Path): RdFileId = find(RdFindFileParams(null, path.toString(), false, false))!!.fileId

  /** Has the client sync the file for [block], with the updates it hears of the file. */
  private fun <T> ThinClient.Connection.syncing(id: RdFileId, block: (updates: List<RdFileSnapshot>) -> T): T {
    // Updates for other files are dropped by the filter below, so this list holds only the file's
    // own.
    val updates = CopyOnWriteArrayList<RdFileSnapshot>()
    val listening = LifetimeDefinition()
    try {
      act {
        it.vfsModel.updates.advise(listening) { update -> if (update.fileId == id) updates += update }
        // Syncing starts after the subscription within the same act, so the first updates are
        // heard.
        it.vfsModel.startSyncing.fire(id)
      }
      return block(updates)
    }
    finally {
      // Syncing is stopped before the listener ends, and both happen even if block throws.
      act { it.vfsModel.stopSyncing.fire(listOf(id)) }
      listening.terminate()
    }
  }

  @Test
  fun `the client reads a file by a masked id and hears of its deletion while syncing it`() {
    val connection = AreaClient.connection
    // Writes the file to disk before the host is asked for it by its path.
    val path = Path.of(base, "Vfs.txt").also { Files.writeString(it, "vfs") }
    val snapshot = connection.find(RdFindFileParams(null, "$base/Vfs.txt", false, false))!!
    val id = snapshot.fileId as RdFileIdNew
    // The file id carries a host-side id and a client-side id, and the test requires the two to
    // differ.
    assertNotEquals(id.backendId, id.frontendId, "the host's own file id is not shown as it is")
    // Looking the file up by its id must give the same snapshot as looking it up by its path.
    assertEquals(snapshot, connection.find(RdFindFileParams(id, null, false, false)))
    // getContent returns bytes, which are decoded here with the default charset.
    assertEquals("vfs", String(connection.act { it.vfsModel.getContent.sync(id) }))

    val updates = CopyOnWriteArrayList<RdFileSnapshot>()
    val listening = LifetimeDefinition()
    try {
      connection.act {
        it.vfsModel.updates.advise(listening) { update -> if (update.fileId == id) updates += update }
        it.vfsModel.startSyncing.fire(id)
      }
      // The VirtualFile is taken before the deletion so that it can be refreshed afterwards.
      val file = LocalFileSystem.getInstance().findFileByNioFile(path)!!
      Files.delete(path)
      // false makes the refresh synchronous, so the VFS notices the deletion before the wait
      // begins.
      LocalFileSystem.getInstance().refreshFiles(listOf(file), false)
      // takeIf turns an update that still shows the file as visible into null, the same as no
      // update at all.
      waitFor("the update of the deleted file") { updates.lastOrNull()?.properties?.isVisible?.takeIf { !it } }
      assertEquals(null, connection.find(RdFindFileParams(null, "$base/Vfs.txt", false, false)))
    }
    finally {
      listening.terminate()
    }
  }

  @Test
  fun `a file made read-only is made writable when a client with write access asks for it, not when one without asks`() {
    val connection = AreaClient.connection
    val path = Path.of(base, "ReadOnly.txt").also { Files.writeString(it, "read-only") }
    val file = LocalFileSystem.getInstance().findFileByNioFile(path)!!
    val id = connection.idOf(path)
    connection.syncing(id) { updates ->
      onEdt { file.setWritable(false) }
      waitFor("the client told the file is read-only") { updates.lastOrNull()?.properties?.writable?.takeIf { !it } }

      // The reader is a second guest without write access, and it looks the file up by its own id.
      val reader = TestHost.connectGuest(TestHost.newClient("reader"))
      reader.act { it.getUserPermissionModel() }.requestWriting.sync(listOf(reader.idOf(path)))
      // The reader's request leaves the file read-only.
      assertFalse(file.isWritable)

      connection.act { it.getUserPermissionModel() }.requestWriting.sync(listOf(id))
      // The file is writable as soon as the synchronous request returns; only the client's notice
      // of it has to be awaited.
      assertTrue(file.isWritable)
      waitFor("the client told the file is writable") { updates.lastOrNull()?.properties?.writable?.takeIf { it } }
    }
  }

  @Test
  fun `extra data of a file the client syncs and has a document of is sent to it as JSON, by each provider`() {
    val connection = AreaClient.connection
    TestHost.loadProject(connection)
    val document = AreaClient.openDocument("Extras.txt")
    // The cast fails unless the document's id is one that carries a file id.
    val id = (document.documentId as RdDocumentIdWithFileId).fileId
    // The provider emits a single value per file, built from the file's name.
    val provider = object : VirtualFileCustomDataProvider<String> {
      override val id = "test.extras"
      override val dataType = typeOf<String>()
      override fun getValues(project: Project, file: VirtualFile): Flow<String> = flowOf("extra of ${file.name}")
    }
    val received = CopyOnWriteArrayList<VirtualFileExtraDataHolder>()
    val disposable = Disposer.newDisposable()
    val listening = LifetimeDefinition()
    try {
      // The provider is registered only until the disposable is disposed in finally.
      VirtualFileCustomDataProvider.EP_NAME.point.registerExtension(provider, disposable)
      // The listener on the client is in place before syncing starts.
      connection.act { TestHost.solution(it).virtualFilesExtrasModel.sendExtraData.advise(listening) { data -> received += data } }
      val data = connection.syncing(id) { waitFor("the extra data on the client") { received.singleOrNull { it.fileId == id } } }
      // The provider's String arrives JSON-encoded, so it is wrapped in quotes.
      assertEquals("test.extras" to "\"extra of Extras.txt\"", data.extensionId to data.json)
    }
    finally {
      listening.terminate()
      Disposer.dispose(disposable)
    }
  }

  @Test
  fun `a data context the client sends over RPC is made for the client's session, with the project and file it names`() {
    val connection = AreaClient.connection
    val path = Path.of(base, "Context.txt").also { Files.writeString(it, "context") }
    // One timestamp model names the test project by its id and the other names the file by the
    // client's id for it.
    val models = listOf(ProjectTimestampModel(TestHost.project.getRdProjectId()), VirtualFileTimestampModel(connection.idOf(path)))
    // Serializes the models the way the client sends them over RPC.
    val value = SerializedValue.fromDeserializedValue(ActionTimestampSetModel(models), BackendRdActionTimestampModelSerializer)
    // The value is deserialized inside the client's act; !! fails the test if no context comes
    // back.
    val context = connection.act { CustomTypeRpcSerializer.deserializeValue(value, DataContext::class) }!!
    // The context belongs to the client's session and names the project and the file given in the
    // models.
    assertSame(AreaClient.session, context.getData(BackendDataKeys.APP_SESSION))
    assertSame(TestHost.project, context.getData(CommonDataKeys.PROJECT))
    assertEquals(LocalFileSystem.getInstance().findFileByNioFile(path), context.getData(CommonDataKeys.VIRTUAL_FILE))
  }
}
