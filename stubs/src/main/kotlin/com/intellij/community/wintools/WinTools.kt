// Stand-in for the IDE platform's Windows tools: facts about processes and Windows error codes.
package com.intellij.community.wintools

import com.sun.jna.platform.win32.Kernel32
import java.nio.file.Path

class WinProcessInfo(val pid: Long, val commandLine: String?, val executable: Path?, val parentId: Long?) {
  companion object {
    /** Read through the JDK's process handles, which work on every system. */
    fun get(pid: Long): Result<WinProcessInfo> = runCatching {
      val handle = ProcessHandle.of(pid).orElseThrow { IllegalArgumentException("No process with pid $pid") }
      val info = handle.info()
      WinProcessInfo(pid, info.commandLine().orElse(null), info.command().map { Path.of(it) }.orElse(null),
                     handle.parent().map { it.pid() }.orElse(null))
    }
  }
}

fun kernel32LastError(): String = prettyHRESULT(Kernel32.INSTANCE.GetLastError())

fun prettyHRESULT(hResult: Int): String = "0x%08X".format(hResult)

@JvmName("prettyHRESULTOf")
fun Int.prettyHRESULT(): String = prettyHRESULT(this)
