/*
 * Produces a debugger line-number timestamp set, reading the line from the data context or from
 * the first matching model in a set model. Either path returns the empty set when no line is
 * available.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.DebuggerLineNumberTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider

internal class BackendDebuggerLineNumberTimestampProvider : BackendActionTimestampProvider {
  override fun createSet(dataContext: DataContext): ActionTimestampSet {
    val line = dataContext.getData(DebuggerUIUtil.LINE_NUMBER) ?: return ActionTimestampSet.EMPTY
    return ActionTimestampSet(DebuggerLineNumberTimestamp(line))
  }

  override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
    val model = setModel.models.filterIsInstance<DebuggerLineNumberTimestampModel>().firstOrNull()
    // A model's line is taken as-is; no check ties it to the currently shown file.
    return model?.let { ActionTimestampSet(DebuggerLineNumberTimestamp(it.line)) } ?: ActionTimestampSet.EMPTY
  }
}
