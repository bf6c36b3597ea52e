package com.jetbrains.rdserver.clipboard

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext

/** A file to fetch from the client, and the name it gets here. */
data class NewFileData(val name: String, val request: FileTransmissionRequest)

/** Files to fetch from the client into [targetDirectory]; files of the same name there are replaced only with [overwriteExisting]. */
data class FilesCopyingMetadata(
  val files: List<NewFileData>,
  val targetDirectory: VirtualFile,
  val overwriteExisting: Boolean,
  val openInEditor: Boolean,
)

/**
 * Keeps both name and uuid, so the request matches the address it came from.
 */
fun RemoteFileAddress.toFileTransmissionRequest(): FileTransmissionRequest = FileTransmissionRequest(name, uuid)

/** A part of a file name that names no other directory and holds no character a file system refuses. */
fun sanitiseRemoteFileNameSegment(segment: String): String =
  segment.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").takeUnless { it == "." || it == ".." } ?: "_"

/** Sends the host's file to the current client and names it there, for the client to fetch. */
fun Path.allowFileTransmissionAndConvertToRemoteAddress(): RemoteFileAddress {
  // A new uuid on each call, so two sends of the same file get different ids.
  val request = FileTransmissionRequest(fileName.toString(), UUID.randomUUID())
  // The send is asynchronous and goes to the current session, so the address returns before the
  // transfer ends.
  FileTransmissionService.getInstance(ClientSessionsUtil.getCurrentSession(application)).sendFileAsync(toFile(), request)
  return RemoteFileAddress(request.name, request.uuid)
}

/**
 * Both functions compile to a static method taking a Path, so this one needs another JVM name to
 * avoid a clash.
 */
@JvmName("allowFileTransmissionOf")
fun allowFileTransmissionAndConvertToRemoteAddress(path: Path): RemoteFileAddress = path.allowFileTransmissionAndConvertToRemoteAddress()

/** Fetches the client's files into the target directory, as the client's changes, and opens them when asked to. */
suspend fun loadRemoteFilesToTargetDirectory(metadata: FilesCopyingMetadata, project: Project, session: ClientAppSession) {
  val transmission = withContext(Dispatchers.EDT) { FileTransmissionService.getInstance(session) }
  val loaded = metadata.files.mapNotNull { file ->
    val received = transmission.receiveFileAsync(file.request).await()
    // Files are fetched one at a time, in order. The received file is deleted whether or not
    // writing it succeeds.
    try {
      // The write runs as the session's client, so the change is counted as that client's.
      withContext(session.clientId.asContextElement()) {
        edtWriteAction {
          val existing = metadata.targetDirectory.findChild(file.name)
          // A name already taken without overwriteExisting skips the file. mapNotNull keeps it out
          // of the files opened below.
          if (existing != null && !metadata.overwriteExisting) return@edtWriteAction null
          (existing ?: metadata.targetDirectory.createChildData(session, file.name)).also { it.setBinaryContent(received.readBytes()) }
        }
      }
    }
    finally {
      received.delete()
    }
  }
  // Only the files written are opened, each at offset 0 and focused, as the session's client.
  if (metadata.openInEditor) withContext(Dispatchers.EDT + session.clientId.asContextElement()) {
    loaded.forEach { FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, it, 0), true) }
  }
}
