/*
 * Asks the current client to choose a target directory and download the given files. If there is
 * no current session, protocol model or download model, it returns without doing anything. Each
 * path is first allowed for transmission and converted to a remote address, and then the whole
 * list is sent in one fire.
 */
package com.jetbrains.rdserver.actions.copyPaste

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.remoteFileDownloadModel
import com.jetbrains.rdserver.clipboard.allowFileTransmissionAndConvertToRemoteAddress
import com.jetbrains.rdserver.core.getProtocolModel
import java.nio.file.Path

fun initiateFileUpload(selectedFiles: List<Path>, project: Project) {
  val session = ClientSessionsUtil.getCurrentSessionOrNull(project) ?: return
  val protocolModel = session.getProtocolModel() ?: return
  val remoteFileDownloadModel = protocolModel.remoteFileDownloadModel
  // The safe calls mean that if the model or its signal is missing, nothing is sent.
  remoteFileDownloadModel
                   ?.chooseTargetDirectoryAndDownloadFile
                   ?.fire(selectedFiles.map { it.allowFileTransmissionAndConvertToRemoteAddress() })
}
