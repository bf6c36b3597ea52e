package com.jetbrains.rdserver.clipboard

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ClientCopyPasteManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.clipboardModel
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import java.awt.EventQueue
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClipboardTest {
  @Test
  fun `what the client copies is the host's clipboard for that client, and what is copied on the host for it reaches the client`() {
    val connection = AreaClient.connection
    val clipboard = ClientCopyPasteManager.getInstance(AreaClient.session)
    connection.act { it.clipboardModel.content.set(ClipboardContent("from the client", emptyList(), internal = true)) }
    assertEquals("from the client", clipboard.getContents<String>(DataFlavor.stringFlavor))
    assertNotEquals("from the client", ClientCopyPasteManager.getCurrentInstance().getContents<String>(DataFlavor.stringFlavor))

    EventQueue.invokeAndWait { ClientId.withClientId(AreaClient.client.clientId) { ClientCopyPasteManager.getCurrentInstance().setContents(StringSelection("from the host")) } }
    assertEquals("from the host", waitFor("the client's clipboard") { connection.act { it.clipboardModel.content.value }?.text?.takeIf { t -> t == "from the host" } })
  }

  @Test
  fun `files the client copied are fetched from it into a project directory and opened for it, and a file of the same name there is kept unless overwritten`() {
    val connection = AreaClient.connection
    val session = AreaClient.session
    val base = Path.of(TestHost.project.basePath!!)
    Files.writeString(base.resolve("Kept.txt"), "kept")
    val pasted = RemoteFileAddress("Pasted.txt", UUID.randomUUID())
    val clash = RemoteFileAddress("Kept.txt", UUID.randomUUID())
    val offered = mapOf(pasted.uuid to "pasted".toByteArray(), clash.uuid to "clash".toByteArray())
    connection.act {
      it.fileTransmissionModel.readFromClient.set { chunk -> offered[chunk.request.uuid]?.let { bytes -> bytes.copyOfRange(minOf(chunk.offset.toInt(), bytes.size), bytes.size) } }
      it.clipboardModel.content.set(ClipboardContent(null, listOf(pasted, clash), internal = false))
    }
    val copied = ClientCopyPasteManager.getInstance(session).getContents<List<RemoteFileAddress>>(RemoteFileListDataFlavor)!!
    assertEquals(listOf(pasted, clash), copied)

    val directory = LocalFileSystem.getInstance().findFileByNioFile(base)!!
    val files = copied.map { NewFileData(it.name, it.toFileTransmissionRequest()) }
    runBlocking { loadRemoteFilesToTargetDirectory(FilesCopyingMetadata(files, directory, false, true), TestHost.project, session) }
    assertEquals("pasted" to "kept", Files.readString(base.resolve("Pasted.txt")) to Files.readString(base.resolve("Kept.txt")))
    val pastedFile = LocalFileSystem.getInstance().findFileByNioFile(base.resolve("Pasted.txt"))!!
    val keptFile = LocalFileSystem.getInstance().findFileByNioFile(base.resolve("Kept.txt"))!!
    ClientId.withClientId(AreaClient.client.clientId) {
      assertTrue(FileEditorManager.getInstance(TestHost.project).isFileOpen(pastedFile))
      assertFalse(FileEditorManager.getInstance(TestHost.project).isFileOpen(keptFile))
    }

    runBlocking { loadRemoteFilesToTargetDirectory(FilesCopyingMetadata(files.drop(1), directory, true, false), TestHost.project, session) }
    assertEquals("clash", Files.readString(base.resolve("Kept.txt")))
  }
}
