/*
 * Runs RdServer.DownloadRemoteFile for a new guest with a file and a folder selected, and checks
 * that the guest's remote file download model receives a request naming only the file. The
 * guest-side subscription collects each request until the lifetime is terminated at the end.
 */
package com.jetbrains.rdserver.actions.copyPaste

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.remoteFileDownloadModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DownloadRemoteFileTest {
  @Test
  fun `a client asked to download selected host files gets one address per file, not for folders`() {
    val client = TestHost.newClient("downloader")
    val connection = TestHost.connectGuest(client)
    // Bounds the subscription on the guest's model; terminated at the end so the handler stops
    // collecting.
    val lifetime = LifetimeDefinition()
    val requests = CopyOnWriteArrayList<List<RemoteFileAddress>>()
    // Subscribes on the guest side of the connection, inside `act`, so it sees what the host asks
    // of that guest.
    connection.act { TestHost.solution(it).remoteFileDownloadModel.chooseTargetDirectoryAndDownloadFile.advise(lifetime) { r -> requests += r } }
    val base = TestHost.project.basePath!!
    // Main.txt is expected in the project's base folder; `!!` fails the test otherwise.
    val file = LocalFileSystem.getInstance().findFileByPath("$base/Main.txt")!!
    val folder = LocalFileSystem.getInstance().findFileByPath(base)!!
    val action = ActionManager.getInstance().getAction("RdServer.DownloadRemoteFile")
    // The selection holds both the file and its folder, so the result shows which of them the
    // action skips.
    val context = SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, TestHost.project)
      .add(CommonDataKeys.VIRTUAL_FILE_ARRAY, arrayOf<VirtualFile>(file, folder))
      .build()

    // The explicit client id makes the action run on behalf of the guest, so its request goes to
    // that guest's connection.
    onEdt { ClientId.withExplicitClientId(client.clientId) { action.actionPerformed(AnActionEvent.createFromAnAction(action, null, "ProjectViewPopup", context)) } }
    val request = waitFor("the download request on the client") { requests.firstOrNull() }
    // One address, for the file; the folder got none.
    assertEquals(listOf("Main.txt"), request.map { it.name })
    lifetime.terminate()
  }
}
