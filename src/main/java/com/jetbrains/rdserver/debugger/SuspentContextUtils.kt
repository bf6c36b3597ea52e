package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XSuspendContext

/**
 * Tries to guess if this context is on a breakpoint, based on the source position of the top frame.
 */
internal fun tryGuessIsOnBreakpoint(context: XSuspendContext, session: ClientProjectSession): Boolean {
  // Any missing stack, frame or position yields false rather than an error, since the answer is
  // only a guess.
  val stack = context.getActiveExecutionStack() ?: return false
  val topFrame = stack.getTopFrame() ?: return false
  val pos = topFrame.sourcePosition ?: return false

  val breakpointManager = XDebuggerManager.getInstance(session.project).breakpointManager

  // Only line breakpoints count, compared by line alone, so a frame on that line answers true even
  // if the breakpoint is disabled.
  val allLineBreakpoints = breakpointManager.allBreakpoints.filterIsInstance<XLineBreakpoint<*>>();
  allLineBreakpoints.firstOrNull {
    XSourcePosition.isOnTheSameLine(it.sourcePosition, pos)
  }?.let {
    return true
  }

  return false
}
