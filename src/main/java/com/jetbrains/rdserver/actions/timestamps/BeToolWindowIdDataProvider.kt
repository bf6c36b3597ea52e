/*
 * Supplies the TOOL_WINDOW data key for backend actions. It takes the tool window id found under
 * TOOLWINDOW_CONTEXT_ID_KEY and resolves it through the project's ToolWindowManager.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.rdserver.actions.BackendActionDataProvider

class BeToolWindowIdDataProvider : BackendActionDataProvider {
    override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
        // If either the id or the project is absent, the method returns early and the sink is left
        // untouched.
        val toolWindowIdString = snapshot[TOOLWINDOW_CONTEXT_ID_KEY] ?: return
        val project = snapshot[CommonDataKeys.PROJECT] ?: return
        // An unknown id makes getToolWindow return null, and that null is what gets stored in the
        // sink.
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(toolWindowIdString)
        sink[PlatformDataKeys.TOOL_WINDOW] = toolWindow
    }
}
