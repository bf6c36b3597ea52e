/*
 * Builds process info for a Linux pid by reading its procfs exe link, cmdline and status files.
 * Each reader logs a warning and returns null on any failure, so one unreadable field leaves the
 * others filled.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Path
import kotlin.io.path.readText

internal object LinuxProcessInfoUtil : ProcessInfoUtil {
  override fun get(pid: Long): ProcessInfoUtil.ProcessInfo {
    return ProcessInfoUtil.ProcessInfo(
      pid = pid,
      commandLine = getCommandLine(pid),
      executable = getExecutable(pid),
      parentPid = getParentPid(pid),
    )
  }

  private fun getExecutable(pid: Long): Path? {
    try {
      // toRealPath follows the exe symlink to the binary's actual path.
      return Path.of("/proc/$pid/exe").toRealPath()
    }
    catch (e: Throwable) {
      Logger.getInstance(LinuxProcessInfoUtil::class.java).warn("Failed to read executable name from procfs for pid $pid", e)
    }

    return null
  }

  private fun getCommandLine(pid: Long): String? {
    try {
      // procfs separates the arguments with NUL characters
      return Path.of("/proc/$pid/cmdline").readText()
        .trimEnd('\u0000')
        .replace('\u0000', ' ')
    }
    catch (e: Throwable) {
      Logger.getInstance(LinuxProcessInfoUtil::class.java).warn("Failed to get cmdline for pid $pid using procfs", e)
    }

    return null
  }

  private fun getParentPid(pid: Long): Long? {
    try {
      // A status line "PPid:\t1" yields 1. A missing PPid line or a non-numeric value gives null
      // without a warning.
      return Path.of("/proc/$pid/status").readText().lines()
        .find { it.startsWith("PPid:") }
        ?.substringAfter("PPid:")
        ?.trim()
        ?.toLongOrNull()
    }
    catch (e: Throwable) {
      Logger.getInstance(LinuxProcessInfoUtil::class.java).warn("Failed to get parent pid for pid $pid using procfs", e)
    }

    return null
  }
}
