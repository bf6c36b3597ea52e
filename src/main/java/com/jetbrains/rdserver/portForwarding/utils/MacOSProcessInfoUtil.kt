/*
 * Builds a ProcessInfo for a pid on macOS by running three separate commands, each with a 5000 ms
 * timeout: ps for the command line, lsof for the executable, and ps for the parent pid. Each field
 * is null on its own when its command exits non-zero or its output has an unexpected shape.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import java.nio.file.Path

object MacOSProcessInfoUtil: ProcessInfoUtil {

  override fun get(pid: Long) = ProcessInfoUtil.ProcessInfo(
    pid = pid,
    executable = getExecutable(pid),
    commandLine = getCommandLine(pid),
    parentPid = getParentPid(pid)
  )

  private fun getCommandLine(pid: Long): String? {
    val cli = GeneralCommandLine("ps", "-p", pid.toString(), "-o", "command")
    val output = ExecUtil.execAndGetOutput(cli, 5000)
    if (output.exitCode != 0) {
      return null
    }
    val stdout = output.stdout
    // ps prints a "COMMAND" header line first. Removing that prefix from the whole stdout and
    // trimming leaves the full command line.
    return stdout.removePrefix("COMMAND").trim()
  }

  private fun getExecutable(pid: Long): Path? {
    val cli = GeneralCommandLine("lsof", "-p", pid.toString(), "-Fn")
    val output = ExecUtil.execAndGetOutput(cli, 5000)
    if (output.exitCode != 0) {
      return null
    }
    // Takes the fifth line of the -Fn output and drops its "n" prefix. Fewer lines give null.
    return output.stdoutLines.getOrNull(4)?.removePrefix("n")?.let { Path.of(it) }
  }

  private fun getParentPid(pid: Long): Long? {
    val cli = GeneralCommandLine("ps", "-p", pid.toString(), "-o", "ppid")
    val output = ExecUtil.execAndGetOutput(cli, 5000)
    if (output.exitCode != 0) {
      return null
    }
    return output.stdoutLines.getOrNull(1)?.trim()?.toLongOrNull()
  }
}
