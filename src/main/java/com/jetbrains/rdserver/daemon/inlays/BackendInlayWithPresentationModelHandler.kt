/*
 * Runs an action with the component's popup context set to the mouse position, then resets it.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.jetbrains.rd.ide.model.BePopupPositionMousePositionContext
import com.jetbrains.rdserver.ui.contextProviders.BeBackendCustomContextProvider
import javax.swing.JComponent

private fun withMousePositionPopupContext(component: JComponent, action: () -> Unit) {
  BeBackendCustomContextProvider.setPopupContext(component, BePopupPositionMousePositionContext())
  try {
    action.invoke()
  }
  finally {
    // The reset sits in finally, so an action that throws leaves no stale context.
    BeBackendCustomContextProvider.setPopupContext(component, null)
  }
}
