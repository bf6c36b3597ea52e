/*
 * Starts a demo file transfer in the current client session, either receiving a file from the
 * frontend or sending a generated one, and deletes the backend copy afterwards without waiting for
 * the transfer to end.
 */
package com.jetbrains.rdserver.demo

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.getApplication
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulation
import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulationApi
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BackendFileTransferSimulation : FileTransferSimulationApi {
  override suspend fun launchTransfer(front2Back: Boolean, name: String, size: Long) {
    // With no current session there is nothing to transfer with, so the call returns silently.
    val session = ClientSessionsUtil.getCurrentSessionOrNull(getApplication()) ?: return
    val transmissionHost = withContext(Dispatchers.EDT) { FileTransmissionService.getInstance(session) }
    val request = FileTransmissionRequest(name, FileTransferSimulation.requestUuid)
    if (front2Back) {
      transmissionHost.receiveFileAsync(request).thenApplyAsync({
        it.delete()
      }, AppExecutorUtil.getAppExecutorService())
    }
    else {
      // The test file of the requested size is generated on the IO dispatcher.
      val file = withContext(Dispatchers.IO) {
        FileTransferSimulation.generateTestFile(size)
      }
      // handleAsync runs on success and on failure alike, so the generated file is removed either
      // way.
      transmissionHost.sendFileAsync(file, request).handleAsync({ _, _ ->
        file.delete()
      }, AppExecutorUtil.getAppExecutorService())
    }
  }
}
