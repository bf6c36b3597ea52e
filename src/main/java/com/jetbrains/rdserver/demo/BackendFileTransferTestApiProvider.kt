/*
 * Registers BackendFileTransferSimulation as the backend implementation of
 * FileTransferSimulationApi, creating an instance from the factory block.
 */
package com.jetbrains.rdserver.demo

import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulationApi
import fleet.rpc.remoteApiDescriptor

internal class BackendFileTransferTestApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<FileTransferSimulationApi>()) {
      BackendFileTransferSimulation()
    }
  }
}
