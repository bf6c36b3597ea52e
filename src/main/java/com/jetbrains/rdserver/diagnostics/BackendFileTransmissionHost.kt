/*
 * Backend side of file transmission for one client session: it wraps a FileTransmissionHandler
 * bound to the session's protocol model and the service lifetime, and runs each async send and
 * receive with the session's client id set as current. Construction must happen on the EDT.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionHandler
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rdserver.core.protocol
import java.io.File
import java.util.concurrent.CompletableFuture

internal class BackendFileTransmissionHost(private val session: ClientAppSession) : FileTransmissionService() {
  init {
    ThreadingAssertions.assertEventDispatchThread()
  }

  private val protocol = session.protocol
  private val handler = FileTransmissionHandler(
    serviceLifetime,
    protocol.fileTransmissionModel
  )

  override fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> =
    ClientId.withClientId(session.clientId) {
      handler.sendFileAsync(file, request)
    }

  override fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> =
    ClientId.withClientId(session.clientId) {
      handler.receiveFileAsync(request)
    }

  /**
   * Unlike the async methods, this delegates without switching the current client id.
   */
  suspend fun fetchFile(request: FileTransmissionRequest): File? = handler.fetchFile(request)
}
