package com.jetbrains.rdserver.ide

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.getSolutionModel
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.thinclient.ThinClient

/** The controller client, connected again when an earlier test has ended its connection. */
object Controller {
  private var reconnected: ThinClient.Connection? = null

  val connection: ThinClient.Connection
    get() = synchronized(this) {
      val current = reconnected ?: TestHost.controllerConnection
      if (current.protocol.lifetime.isAlive) current
      else TestHost.controller.connect(TestHost.starter.address.first, TestHost.starter.address.second).also { reconnected = it }
    }.also { it.protocol } // delivered once the host has set up the sessions on its event dispatch thread, so not awaited there

  val appSession: ClientAppSession
    get() = connection.let { waitFor("the controller's app session") { ClientSessionsManager.getAppSession(TestHost.controller.clientId) } }

  val projectSession: ClientProjectSession
    get() = connection.let { waitFor("the controller's project session") { ClientSessionsManager.getProjectSession(TestHost.project, TestHost.controller.clientId) } }

  /** The client's model of the open project, which the client has told the host it is ready to extend. */
  val solution: Solution
    get() = projectSession.let {
      connection.act { protocol -> protocol.getSolutionModel().solutions.values.single().also { it.solutionLifecycle.readyForExtsRegistration.set(true) } }
    }
}
