package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.jetbrains.ide.model.uicontext.ContextKey
import com.jetbrains.ide.model.uicontext.UiContext
import com.jetbrains.ide.model.uicontext.getUiContextModel
import com.jetbrains.rdserver.core.protocol

/**
 * The UI context that a client reports (what has focus, which text control and document are
 * active), for models that are valid only in the context they were made in.
 */
class BackendUiContextHost(private val session: ClientAppSession) {
  /** The client's current values of [keys]; a key the client has not reported is left out. */
  fun get(vararg keys: ContextKey): UiContext {
    val current = session.protocol.getUiContextModel().current
    // Keys the client has not reported are dropped rather than mapped to null, so the result can
    // hold fewer keys than were asked for.
    return UiContext(keys.mapNotNull { key -> current[key]?.let { key to it } }.toMap())
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendUiContextHost {
      // The cast throws for a session that is not a ClientSession. A missing service fails with an
      // error naming the session.
      val clientSession = session as ClientSession
      return clientSession.getService(BackendUiContextHost::class.java)
             ?: error("Can't find service for $clientSession")
    }
  }
}
