// Stand-in for the protocol library's IDE integration: commands of the client run on the host, and the host's commands told to clients.
package com.jetbrains.rd.platform.codeWithMe.undo

import com.intellij.openapi.Disposable
import com.intellij.openapi.command.CommandEvent
import com.intellij.openapi.command.impl.ForeignCommandProcessor
import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.openapi.command.impl.cmd.CmdIdService
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.model.RdPatchCmdStart
import com.jetbrains.rd.platform.undo.RdCmdModelSupport

/** Starts and finishes on the host the commands whose start and finish items a client sent. */
class RdCmdItemHandler(private val modelSupport: RdCmdModelSupport) {
  fun perform(item: RdCmdItem) {
    val event = with(modelSupport) { item.descriptor.toCmdEvent() }
    when (item.descriptor) {
      is RdPatchCmdStart -> ForeignCommandProcessor.getInstance().startCommand(event)
      is RdPatchCmdFinish -> ForeignCommandProcessor.getInstance().finishCommand(event)
    }
  }
}

/**
 * Hears the host's own commands start and finish (not those a client runs here) and hands them on as command events,
 * numbered as the host numbers its commands. The command processor tells it before the command listeners, on start and
 * on finish alike, as undo tracks a command around what the listeners do in it.
 */
abstract class AbstractUndoSpy : Disposable {
  private val running = HashMap<CommandEvent, CmdEvent>()

  fun commandStarted(event: CommandEvent) {
    if (ForeignCommandProcessor.getInstance().currentCommand() != null) return
    val cmd = CmdEvent(CmdIdService.getInstance().currentCommandId(), event.commandName, event.project)
    synchronized(running) { running[event] = cmd }
    commandStarted0(cmd)
  }

  fun commandFinished(event: CommandEvent) {
    val cmd = synchronized(running) { running.remove(event) } ?: return
    commandFinished0(cmd)
  }

  protected abstract fun commandStarted0(cmdStartEvent: CmdEvent)

  protected abstract fun commandFinished0(cmdFinishEvent: CmdEvent)

  abstract fun currentCmdEvent(): CmdEvent?

  abstract fun markCurrentCommandAsBackendOnly()

  override fun dispose() {}
}
