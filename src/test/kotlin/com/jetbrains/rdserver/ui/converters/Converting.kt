package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rdserver.TestHost
import com.jetbrains.thinclient.ThinClient
import java.awt.EventQueue

/** A client of the converter tests' own, for whose session the tests convert host components; running on the event thread. */
object Converting {
  /**
   * Made when the object is first used, once for every test that converts.
   */
  private val client = TestHost.newClient("converters")

  private var current: ThinClient.Connection? = null

  /** The client's connection, made again when a test let the guests go. */
  private val connection: ThinClient.Connection
    /**
     * The cached connection is reused only while the host still has an app session for this
     * client.
     */
    @Synchronized get() = current?.takeIf { ClientSessionsManager.getAppSession(client.clientId) != null }
      // delivered once the host has set up the sessions on its event thread, so not awaited there
      ?: TestHost.connectGuest(client).also { it.protocol; current = it }

  val session: ClientAppSession
    get() = connection.let { TestHost.waitFor("the app session") { ClientSessionsManager.getAppSession(client.clientId) } }

  /** Acts as the client does on the models of a conversion. */
  fun <T> client(action: () -> T): T = connection.act { action() }

  /** Runs on the event thread, with the client connected first. */
  fun <T> edt(action: () -> T): T {
    // The session is awaited off the event thread. The host sets sessions up on that thread, so a
    // wait inside invokeAndWait would never see one.
    session
    var result: Result<T>? = null
    // The action's exception is captured and rethrown as it is on the test thread, not wrapped as
    // invokeAndWait would wrap it.
    EventQueue.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }
}
