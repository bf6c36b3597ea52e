/*
 * Creates and binds a BackendRemoteSettingsHost for every client session: one without a project
 * for each application session, and one with the session's project for each project session, each
 * living as long as its session's lifetime.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener

class BackendRemoteSettingsClientListener : RemoteClientSessionListener {

  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    BackendRemoteSettingsHost(lifetime, null, session).bind()
  }

  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    BackendRemoteSettingsHost(lifetime, session.project, session.appSession).bind()
  }
}
