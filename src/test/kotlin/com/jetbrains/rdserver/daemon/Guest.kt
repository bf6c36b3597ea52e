package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import com.jetbrains.thinclient.ThinClient

/** The guest of the area's tests (a guest with full access, not the host's owner), with its project. */
object Guest {
  val client: ThinClient get() = AreaClient.client

  val connection: ThinClient.Connection get() = AreaClient.connection

  /**
   * Waits until the host holds a project session for this client's id.
   */
  val projectSession: ClientProjectSession
    get() = connection.let { waitFor("the guest's project session") { ClientSessionsManager.getProjectSession(TestHost.project, client.clientId) } }

  /** The guest's model of the open project, ready to be extended. */
  val solution: Solution
    get() = projectSession.let {
      // The session is awaited first, so the solution is built only once the guest has one.
      connection.act { protocol -> TestHost.solution(protocol).also { it.solutionLifecycle.readyForExtsRegistration.set(true) } }
    }
}
