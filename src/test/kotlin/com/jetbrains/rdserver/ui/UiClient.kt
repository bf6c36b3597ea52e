package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.codeWithMe.model.getUserPermissionModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.thinclient.ThinClient

/** The guest of the popup, dialog, notification and status bar tests: let in by the host's user, with full access. */
object UiClient {
  /**
   * Lazy, so the guest is made only when a test first needs it.
   */
  val client: ThinClient by lazy { TestHost.newClient("ui guest") }

  private var current: ThinClient.Connection? = null

  /** The client's connection, made again when a test let the client go. */
  val connection: ThinClient.Connection
    /**
     * The cached connection is reused only while the host still has an app session for the client.
     * Otherwise the guest connects again and is given full access again before it is cached.
     */
    @Synchronized get() = current?.takeIf { ClientSessionsManager.getAppSession(client.clientId) != null }
                          ?: TestHost.connectGuest(client).also { c ->
                            TestHost.onEdt { PermissionModel.FULL_ACCESS.writeTo(c.protocol.getUserPermissionModel()) }
                            current = c
                          }

  val appSession: ClientAppSession
    get() = connection.let { TestHost.waitFor("the guest's app session") { ClientSessionsManager.getAppSession(client.clientId) } }

  val projectSession: ClientProjectSession
    get() = connection.let { TestHost.waitFor("the guest's project session") { ClientSessionsManager.getProjectSession(TestHost.project, client.clientId) } }
}
