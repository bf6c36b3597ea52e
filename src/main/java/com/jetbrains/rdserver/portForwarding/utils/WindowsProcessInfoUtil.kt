/*
 * Reads process details on Windows and copies them into the shared record.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.community.wintools.WinProcessInfo
import com.intellij.openapi.diagnostic.Logger

object WindowsProcessInfoUtil : ProcessInfoUtil {
  override fun get(pid: Long): ProcessInfoUtil.ProcessInfo {
    // A failed lookup is logged and returns the all-null record, so getOrThrow only runs on
    // success.
    val processInfo = WinProcessInfo.get(pid).onFailure {
      Logger.getInstance(WindowsProcessInfoUtil::class.java).warn(it)
      return ProcessInfoUtil.missingProcessInfo
    }.getOrThrow()

    return ProcessInfoUtil.ProcessInfo(
      pid = processInfo.pid,
      commandLine = processInfo.commandLine,
      executable = processInfo.executable,
      parentPid = processInfo.parentId,
    )
  }
}
