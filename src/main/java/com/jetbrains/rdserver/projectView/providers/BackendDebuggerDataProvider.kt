/*
 * Hands backend actions the UI data of a debugger tree, but only when the action's data snapshot
 * holds one.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.jetbrains.rdserver.actions.BackendActionDataProvider

class BackendDebuggerDataProvider: BackendActionDataProvider {
  override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
    // With no debugger tree in the snapshot, nothing is added to the sink.
    snapshot.get(XDebuggerTree.XDEBUGGER_TREE_KEY)?.let {
      DataSink.uiDataSnapshot(sink, it)
    }
  }
}
