// Stand-in for the IDE platform: command ids, and command start/finish events that come from a client.
package com.intellij.openapi.command.impl.cmd

import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicLong

/** A command started or finished on the other side: its id, name and project. */
data class CmdEvent(val id: Long, val name: String?, val project: Project?)

class CmdIdService private constructor() {
  private val lastId = AtomicLong()

  /** The id of the command that runs now, or of the last one. */
  fun currentCommandId(): Long = lastId.get()

  internal fun commandStarted() {
    lastId.incrementAndGet()
  }

  companion object {
    private val instance = CmdIdService()

    @JvmStatic
    fun getInstance(): CmdIdService = instance
  }
}
