/*
 * Defines a per-OS lookup of process details by pid, with an all-null record and a factory
 * choosing the Linux, macOS or Windows implementation.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.openapi.util.SystemInfo
import java.nio.file.Path

interface ProcessInfoUtil {
  class ProcessInfo(
    val pid: Long?,
    val commandLine: String?,
    val executable: Path?,
    val parentPid: Long?,
  )

  fun get(pid: Long): ProcessInfo

  companion object{
    val missingProcessInfo: ProcessInfo = ProcessInfo(null, null, null, null)

    val forCurrentOs: ProcessInfoUtil @JvmName("forCurrentOs") get() = getForCurrentOs()

    /**
     * Any other OS throws IllegalStateException here, on each call.
     */
    fun getForCurrentOs(): ProcessInfoUtil =
      when {
        SystemInfo.isLinux -> LinuxProcessInfoUtil
        SystemInfo.isMac -> MacOSProcessInfoUtil
        SystemInfo.isWindows -> WindowsProcessInfoUtil
        else -> error("Unsupported OS: ${SystemInfo.OS_NAME}")
      }
  }
}
