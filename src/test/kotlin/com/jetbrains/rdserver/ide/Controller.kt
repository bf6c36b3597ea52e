package com.jetbrains.rdserver.ide

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.platform.split.connection.protocol.wire.SecureWireOverStreamTransport
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.ide.model.FileChunkRequest
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.thinclient.ThinClient
import java.io.ByteArrayOutputStream

/** The controller client, connected again when an earlier test has ended its wire. */
object Controller {
  /**
   * Synchronized so that two callers never reconnect the controller at the same time.
   */
  val connection: ThinClient.Connection
    get() = synchronized(this) {
      val connection = TestHost.controllerConnection
      // A null protocol means the wire was ended, for example by a test that terminated the
      // connection, so the controller connects again.
      if (SecureWireOverStreamTransport.deliveringProtocol(TestHost.controller.clientId) == null) {
        TestHost.controller.connect(TestHost.starter.address.first, TestHost.starter.address.second)
      }
      // delivered once the host has set up the sessions on its event dispatch thread, so not awaited there
      connection.also { it.protocol }
    }

  val appSession: ClientAppSession
    get() = connection.let { waitFor("the controller's app session") { ClientSessionsManager.getAppSession(TestHost.controller.clientId) } }

  val projectSession: ClientProjectSession
    get() = connection.let { waitFor("the controller's project session") { ClientSessionsManager.getProjectSession(TestHost.project, TestHost.controller.clientId) } }

  /** Reads, as the client, the file the host offers under [request] (waiting for the offer). */
  fun receiveFile(request: FileTransmissionRequest): ByteArray {
    val model = connection.act { it.fileTransmissionModel }
    val content = ByteArrayOutputStream()
    while (true) {
      // The offset is the byte count already read, so each chunk continues where the last one
      // stopped.
      val bytes = model.readFromHost.sync(FileChunkRequest(request, content.size().toLong()), RpcTimeouts(10_000, 10_000))
      // Null means the host has not offered the file yet, so this polls every 50 ms. An empty
      // chunk marks the end of the file.
      if (bytes == null) Thread.sleep(50) else if (bytes.isEmpty()) return content.toByteArray() else content.write(bytes)
    }
  }

  /** The client's model of the test project, which the client has told the host it is ready to extend. */
  val solution: Solution
    get() = projectSession.let {
      // The project session is awaited first so the solution is read only once the host has set
      // the project up for this client.
      connection.act { protocol -> TestHost.solution(protocol).also { it.solutionLifecycle.readyForExtsRegistration.set(true) } }
    }
}
