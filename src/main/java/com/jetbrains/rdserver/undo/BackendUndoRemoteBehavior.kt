/*
 * Enables speculative undo only when the application runs as a remote development host.
 */
package com.jetbrains.rdserver.undo

import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.idea.AppMode

class BackendUndoRemoteBehavior : UndoRemoteBehaviorService() {
  override fun isSpeculativeUndoAvailable(): Boolean {
    return AppMode.isRemoteDevHost()
  }
}
