/*
 * An internal action that cuts the wire transports of remote client sessions. Its update step
 * shows it only in internal mode and only while at least one remote session reports a connection.
 * Performing it calls terminateWireTransport, which is public so other code can trigger the same
 * drop. For each remote session, that method looks up the connection manager and terminates the
 * transport of every stored wire.
 */
package com.jetbrains.rdserver.actions.connection

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.application
import com.jetbrains.rdserver.core.isConnected
import com.jetbrains.rdserver.startup.ConnectionManagerProvider
import org.jetbrains.annotations.ApiStatus

class DropConnectionInternalAction : AnAction() {
  /**
   * Because update runs on a background thread, querying sessions there does not block the UI.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // The action stays hidden if no remote session is connected, even in internal mode.
    e.presentation.isVisible = application.isInternal &&
                               ClientSessionsUtil.sessions(application, ClientKind.REMOTE).any {
                                 it.isConnected().value
                               }
  }


  override fun actionPerformed(e: AnActionEvent) {
    terminateWireTransport()
  }

  companion object {
    val logger = thisLogger()

    /**
     * Terminates the wire transports of all remote client sessions
     */
    @ApiStatus.Internal
    fun terminateWireTransport() {
      logger.info("(Internal) Drop connection action")

      val sessions = ClientSessionsUtil.sessions(application, ClientKind.REMOTE)
      sessions.forEach {
        // Each session has its own connection manager, which holds that session's wire storage.
        val connectionManager = ConnectionManagerProvider.getConnectionManager(it)
        val wireStorage = connectionManager.wireStorage
        wireStorage.getAllWires().forEach {
          val transportInfo = it.wireInfo.wire.transportInfo
          // The transport info or its transport can be null, and the safe calls skip any such wire
          // instead of throwing.
          transportInfo?.transport?.terminateTransport()
        }
      }
    }
  }
}
