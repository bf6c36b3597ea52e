package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rdserver.TestHost
import java.awt.EventQueue

/** The controller's session, for which the tests convert host components, and running on the event thread. */
object Converting {
  val session: ClientAppSession by lazy {
    TestHost.controllerConnection.protocol // delivered off the event thread, which the delivery may need
    TestHost.waitFor("the controller's app session") { ClientSessionsManager.getAppSession(TestHost.controller.clientId) }
  }

  /** Acts as the client does on the models of a conversion. */
  fun <T> client(action: () -> T): T = TestHost.controllerConnection.act { action() }

  /** Runs on the event thread, with the controller connected first. */
  fun <T> edt(action: () -> T): T {
    session
    var result: Result<T>? = null
    EventQueue.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }
}
