package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rdserver.TestHost
import com.jetbrains.thinclient.ThinClient
import java.net.ServerSocket

/** Helpers of the forwarding tests. */
object Forwarding {
  /**
   * Set only when this object reconnects the controller. While it is null, the `TestHost`
   * connection is still the live one.
   */
  private var connection: ThinClient.Connection? = null

  /** The controller's connection and app session; connects it again when an earlier test let it go. */
  fun controller(): Pair<ThinClient.Connection, ClientAppSession> {
    val client = TestHost.controller
    // No app session for the controller means an earlier test ended its connection, so it is
    // connected again.
    val live = TestHost.controllerConnection.let { ClientSessionsManager.getAppSession(client.clientId) }
    if (live == null) connection = client.connect(TestHost.starter.address.first, TestHost.starter.address.second)
    val session = TestHost.waitFor("the controller's app session") { ClientSessionsManager.getAppSession(client.clientId) }
    val current = connection ?: TestHost.controllerConnection
    current.protocol // waited for here, not on the event dispatch thread that the host may need to deliver it
    return current to session
  }

  /** Ends the wires of guests that earlier tests left connected (on the event dispatch thread, as the host ends sessions), so that the controller is the only remote client. */
  fun dropGuests() {
    for (guest in ClientSessionsManager.getAppSessions(ClientKind.GUEST)) {
      // Only guest wires are ended. The controller's connection is left as it is.
      onEdt { TestHost.starter.connectionManager.wireStorage.terminateWireIfExists(guest.clientId) }
    }
    TestHost.waitFor("the guests to leave") { ClientSessionsManager.getAppSessions(ClientKind.GUEST).isEmpty().takeIf { it } }
  }

  fun <T> onEdt(action: () -> T): T {
    // `invokeAndWait` returns nothing, so the result, or the exception, is carried out and
    // rethrown on the calling thread.
    var result: Result<T>? = null
    ApplicationManager.getApplication().invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  /** What the host logs while [action] runs. */
  fun stderrDuring(action: () -> Unit): String {
    val old = System.err
    val buffer = java.io.ByteArrayOutputStream()
    // `System.err` is process-wide, so output from any thread during `action` is captured too.
    // Autoflush makes each print reach the buffer.
    System.setErr(java.io.PrintStream(buffer, true))
    try {
      action()
    }
    finally {
      // Restored even when `action` throws. In that case nothing is returned and the exception
      // propagates.
      System.setErr(old)
    }
    return buffer.toString()
  }

  /** A loopback port nothing listens on. */
  fun freePort(): Int = ServerSocket(0).use { it.localPort }
}
