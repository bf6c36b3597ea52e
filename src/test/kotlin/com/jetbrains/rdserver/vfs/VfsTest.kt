package com.jetbrains.rdserver.vfs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.codeWithMe.model.RdFileSnapshot
import com.jetbrains.codeWithMe.model.RdFindFileParams
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.ide.model.RdFileIdNew
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import com.jetbrains.thinclient.ThinClient
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class VfsTest {
  private val base = TestHost.project.basePath!!

  private fun ThinClient.Connection.find(params: RdFindFileParams): RdFileSnapshot? = act { it.vfsModel.findFile.sync(params) }

  @Test
  fun `the client reads a file by a masked id and hears of its deletion while syncing it`() {
    val connection = AreaClient.connection
    val path = Path.of(base, "Vfs.txt").also { Files.writeString(it, "vfs") }
    val snapshot = connection.find(RdFindFileParams(null, "$base/Vfs.txt", false, false))!!
    val id = snapshot.fileId as RdFileIdNew
    assertNotEquals(id.backendId, id.frontendId, "the host's own file id is not shown as it is")
    assertEquals(snapshot, connection.find(RdFindFileParams(id, null, false, false)))
    assertEquals("vfs", String(connection.act { it.vfsModel.getContent.sync(id) }))

    val updates = CopyOnWriteArrayList<RdFileSnapshot>()
    val listening = LifetimeDefinition()
    try {
      connection.act {
        it.vfsModel.updates.advise(listening) { update -> if (update.fileId == id) updates += update }
        it.vfsModel.startSyncing.fire(id)
      }
      val file = LocalFileSystem.getInstance().findFileByNioFile(path)!!
      Files.delete(path)
      LocalFileSystem.getInstance().refreshFiles(listOf(file), false)
      waitFor("the update of the deleted file") { updates.lastOrNull()?.properties?.isVisible?.takeIf { !it } }
      assertEquals(null, connection.find(RdFindFileParams(null, "$base/Vfs.txt", false, false)))
    }
    finally {
      listening.terminate()
    }
  }

  @Test
  fun `a client without write access cannot create files in the project, one with it can`() {
    val dir = LocalFileSystem.getInstance().findFileByPath(base)!!
    val reader = TestHost.newClient("reader")
    TestHost.connectGuest(reader).protocol
    TestHost.waitFor("the reader's session") { ClientSessionsManager.getAppSession(reader.clientId) }
    assertThrows<Exception> { ClientId.withClientId(reader.clientId) { dir.createChildData(this, "ByReader.txt") } }
    assertFalse(Files.exists(Path.of(base, "ByReader.txt")))

    AreaClient.session
    ClientId.withClientId(AreaClient.client.clientId) { dir.createChildData(this, "ByWriter.txt") }
    assert(Files.exists(Path.of(base, "ByWriter.txt")))
  }
}
