// Stand-in for the IDE platform: commands, the units of editing that undo works by, and their listeners.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.impl.cmd.CmdIdService
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import com.jetbrains.rd.platform.codeWithMe.undo.AbstractUndoSpy

class CommandEvent(val command: Runnable, val commandName: String?, val project: Project?)

interface CommandListener {
  fun commandStarted(event: CommandEvent) {}

  fun commandFinished(event: CommandEvent) {}

  companion object {
    @JvmField
    val TOPIC: Topic<CommandListener> = Topic("command events", CommandListener::class.java)
  }
}

class CommandProcessor private constructor() {
  /** The command that runs now; commands started inside it run as part of it. */
  @Volatile
  var currentCommand: Runnable? = null
    private set

  /** The group id would let undo merge commands; commands are never merged here. */
  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) {
    if (currentCommand != null) return command.run()
    val event = CommandEvent(command, name, project)
    startCommand(event)
    try {
      command.run()
    }
    finally {
      finishCommand(event)
    }
  }

  internal fun startCommand(event: CommandEvent) {
    currentCommand = event.command
    CmdIdService.getInstance().commandStarted()
    undoSpy()?.commandStarted(event)
    ApplicationManager.getApplication().messageBus.syncPublisher(CommandListener.TOPIC).commandStarted(event)
  }

  internal fun finishCommand(event: CommandEvent) {
    try {
      undoSpy()?.commandFinished(event)
      ApplicationManager.getApplication().messageBus.syncPublisher(CommandListener.TOPIC).commandFinished(event)
    }
    finally {
      currentCommand = null
    }
  }

  /** The undo spy the host runs with, if one is registered. */
  private fun undoSpy(): AbstractUndoSpy? = ApplicationManager.getApplication().getService(AbstractUndoSpy::class.java)

  companion object {
    // One instance for the process, where the platform looks the processor up as an application
    // service.
    private val instance = CommandProcessor()

    @JvmStatic
    fun getInstance(): CommandProcessor = instance
  }
}
