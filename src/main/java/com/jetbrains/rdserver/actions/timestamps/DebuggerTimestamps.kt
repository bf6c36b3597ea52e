/*
 * Timestamps for debugger line data. Two plain ones carry a line number under the debugger's data
 * key and the breakpoint manager's data key. The upgradable one wraps an offset timestamp and
 * carries it to the current text by delegating to that offset's own upgrade.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointManager
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.jetbrains.rd.ide.model.BreakpointLineTimestampModel
import com.jetbrains.rd.ide.model.DebuggerExecutionLineTimestampModel
import com.jetbrains.rd.ide.model.DebuggerLineNumberTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp

class DebuggerLineNumberTimestamp(line: Int) : ActionTimestamp<DebuggerLineNumberTimestampModel>(NAME, DebuggerLineNumberTimestampModel(line)) {
  override val data: Int get() = model.line

  companion object {
    val NAME = ActionTimestampKey<DebuggerLineNumberTimestamp, DebuggerLineNumberTimestampModel>(DebuggerUIUtil.LINE_NUMBER.name)
  }
}

class BreakpointLineTimestamp(line: Int) : ActionTimestamp<BreakpointLineTimestampModel>(NAME, BreakpointLineTimestampModel(line)) {
  override val data: Int get() = model.line

  companion object {
    val NAME = ActionTimestampKey<BreakpointLineTimestamp, BreakpointLineTimestampModel>(XLineBreakpointManager.BREAKPOINT_LINE_KEY.name)
  }
}

/** The offset of the debugger's execution point as the client saw it; its data is that offset, carried to the current text. */
class DebuggerExecutionLineTimestamp(private val offset: OffsetTimestamp) :
  UpgradableTimestamp<DebuggerExecutionLineTimestampModel>(NAME, DebuggerExecutionLineTimestampModel(offset.model)) {
  /**
   * The data is the wrapped offset. After an upgrade it comes from the upgraded offset, because
   * upgrade builds a new instance around it.
   */
  override val data: Int get() = offset.model.offset

  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult {
    val result = offset.upgrade(actualSet)
    // Failure and RetryRequest from the offset are passed back unchanged.
    if (result !is TimestampUpgradeResult.Success) return result
    // The cast relies on a successful offset upgrade carrying an OffsetTimestamp.
    return TimestampUpgradeResult.Success(DebuggerExecutionLineTimestamp(result.timestamp as OffsetTimestamp))
  }

  companion object {
    /**
     * A key name of its own, not taken from a data key.
     */
    val NAME = ActionTimestampKey<DebuggerExecutionLineTimestamp, DebuggerExecutionLineTimestampModel>("debugger.execution.line")
  }
}
