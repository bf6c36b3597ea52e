/*
 * Checks that the backend file transfer simulation, reached through the RPC remote API registry,
 * sends a file of the requested size to the client that calls it.
 */
package com.jetbrains.rdserver.demo

import com.intellij.codeWithMe.asContextElement
import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulation
import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulationApi
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.ide.Controller
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendFileTransferSimulationTest {
  @Test
  fun `the transfer simulation sends a file of the asked size to the calling client`() {
    // Evaluated only for its side effects, before the API is looked up.
    Controller.appSession
    val api = RemoteApiProvider.implementation(remoteApiDescriptor<FileTransferSimulationApi>())!!
    // Runs with the controller's client id in the context, so the controller is the calling
    // client.
    runBlocking(TestHost.controller.clientId.asContextElement()) { api.launchTransfer(false, "sim.bin", 4096) }
    // The file is fetched under the simulation's request uuid, and its byte count must equal the
    // 4096 asked for.
    assertEquals(4096, Controller.receiveFile(FileTransmissionRequest("sim.bin", FileTransferSimulation.requestUuid)).size)
  }
}
