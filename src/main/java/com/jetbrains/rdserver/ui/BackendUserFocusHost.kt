/*
 * Mirrors a remote client's focus location for one project session by subscribing to the protocol
 * model's focus property. On each change it highlights the matching backend component and
 * refreshes the guest's focused editor. The highlighted component is kept in a field so the
 * previous one can be unmarked before the next is marked. Callers read the focus through the
 * companion, which picks the local manager or this service, and jumpTo sends a focus target back
 * over the protocol.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.codeWithMe.model.userFocusModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import javax.swing.JComponent

/**
 * Tracks the focus location of a remote client in a project session and marks the focused backend component.
 */
class BackendUserFocusHost(private val session: ClientProjectSession) : LifetimedService() {
  init {
    // The subscription is registered from the UI thread and bound to the service lifetime, so it
    // stops when the service is disposed.
    serviceLifetime.launchOnUi {
      session.protocolModel.userFocusModel.currentFocus.change.advise(serviceLifetime) { focus ->
        markBackendComponentAsFocused(focus)
        GuestFileEditorManager.getInstance(session).updateFocusedEditor()
      }
    }
  }

  val currentFocus: RdFocusLocation? get() = session.protocolModel.userFocusModel.currentFocus.value

  private fun markBackendComponentAsFocused(path: RdFocusLocation?) {
    // Only tool-window locations resolve to a component; any other location, or null, yields null,
    // which just clears the previous mark.
    val focusComponent = when (path) {
      is RdToolWindowFocusLocation -> UserFocusManager.getInstance(session.project).findComponent(path) as? JComponent
      else -> null
    }

    currentlyMarkedAsFocused?.let { toUnmark ->
      UIUtil.markAsFocused(toUnmark, false)
    }
    if (focusComponent != null) {
      UIUtil.markAsFocused(focusComponent, true)
    }
    this.currentlyMarkedAsFocused = focusComponent
  }

  private var currentlyMarkedAsFocused: JComponent? = null

  fun jumpTo(userFocus: RdToolWindowFocusLocation) {
    session.protocolModel.userFocusModel.jumpTo.fire(userFocus)
  }

  companion object {
    fun getInstance(session: ClientProjectSession): BackendUserFocusHost {
      // Throws IllegalStateException when the session has no such service registered.
      return checkNotNull(session.getService(BackendUserFocusHost::class.java)) {
        "Can't find service for $session"
      }
    }

    /**
     * Returns the current focus of the session; local sessions read it from [UserFocusManager].
     */
    fun getCurrentFocus(session: ClientProjectSession): RdFocusLocation? {
      return if (session.isLocal) UserFocusManager.getInstance(session.project).currentFocus.value
      else getInstance(session).currentFocus
    }
  }
}
