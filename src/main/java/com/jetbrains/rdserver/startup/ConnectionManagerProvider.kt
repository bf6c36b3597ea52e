/*
 * Resolves the RdServerConnectionManager for a client session. It picks the app-level or
 * project-level session and asks that session's ConnectionManagerProvider service for the manager.
 */
package com.jetbrains.rdserver.startup

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.service

abstract class ConnectionManagerProvider(val session: ClientSession) {
  protected abstract fun getConnectionManager(): RdServerConnectionManager

  companion object {
    fun getConnectionManager(session: ClientSession): RdServerConnectionManager {
      // Controller sessions resolve at app level, with a project session lifted to its app
      // session. Other sessions resolve to a single project session.
      val properLevelSession =
        if (session.isController) {
         (session as? ClientProjectSession)?.appSession ?: session
        } else {
          val appSession = (session as? ClientAppSession)
          // An app session qualifies only with exactly one project session. With zero or several,
          // singleOrNull gives null, the session is tried as a project session, and otherwise
          // error is thrown.
          val singleProjectSession = appSession?.projectSessions?.singleOrNull()
            ?: session as? ClientProjectSession
            ?: error("Unable to get a connection Manager. Unable to get single project for a session: $session. Current projects sessions (${appSession?.projectSessions?.size ?: 0}): \n${appSession?.projectSessions?.joinToString("\n") { "# ${it.name}" }}")
          singleProjectSession
        }
      return properLevelSession.service<ConnectionManagerProvider>().getConnectionManager()
    }
  }

}
