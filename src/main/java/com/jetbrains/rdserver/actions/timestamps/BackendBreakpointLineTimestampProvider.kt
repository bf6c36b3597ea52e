/*
 * Builds a breakpoint-line timestamp set in one of two ways: from the line stored in a local data
 * context, or from the first breakpoint-line model found in a set model. When the line or model is
 * absent, the shared empty set is returned rather than null.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointManager
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.BreakpointLineTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider

internal class BackendBreakpointLineTimestampProvider : BackendActionTimestampProvider {
    override fun createSet(dataContext: DataContext): ActionTimestampSet {
        val line = dataContext.getData(XLineBreakpointManager.BREAKPOINT_LINE_KEY) ?: return ActionTimestampSet.EMPTY
        return ActionTimestampSet(BreakpointLineTimestamp(line))
    }

    override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
        // Only the first matching model is used; any further breakpoint-line models in the same
        // set are ignored.
        val model = setModel.models.filterIsInstance<BreakpointLineTimestampModel>().firstOrNull()
        return model?.let { ActionTimestampSet(BreakpointLineTimestamp(it.line)) } ?: ActionTimestampSet.EMPTY
    }
}
