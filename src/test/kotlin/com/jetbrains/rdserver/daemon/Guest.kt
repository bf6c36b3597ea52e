package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.codeWithMe.model.getUserPermissionModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.getSolutionModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.thinclient.ThinClient

/** A guest of the area's tests, let in by the host's user with full access; not the owner of the host. */
object Guest {
  val client: ThinClient by lazy { TestHost.newClient("daemon-guest") }

  val connection: ThinClient.Connection by lazy {
    TestHost.connectGuest(client).also { c -> c.act { PermissionModel.FULL_ACCESS.writeTo(it.getUserPermissionModel()) } }
  }

  val projectSession: ClientProjectSession
    get() = connection.let { waitFor("the guest's project session") { ClientSessionsManager.getProjectSession(TestHost.project, client.clientId) } }

  /** The guest's model of the open project, ready to be extended. */
  val solution: Solution
    get() = projectSession.let {
      connection.act { protocol -> TestHost.solution(protocol).also { it.solutionLifecycle.readyForExtsRegistration.set(true) } }
    }
}
