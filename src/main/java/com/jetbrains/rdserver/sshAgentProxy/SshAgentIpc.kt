/*
 * Describes an IPC endpoint for SSH agent forwarding and works out which local process sent a
 * request. Subclasses supply the transport and the ssh check. The base class builds the requester
 * record: calcRequesterProcessInfo looks up the client pid through ProcessInfoUtil, and if that
 * process is ssh with a known parent, it reports the parent instead, along with a tree made by
 * getProcessTree. missingProcessInfo is a record with pid -1 and empty names.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.SshRequesterProcessInfo
import com.jetbrains.rdserver.portForwarding.utils.ProcessInfoUtil
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.io.path.name
import kotlin.jvm.JvmStatic

abstract class SshAgentIpc {
  interface Streams : Closeable {
    val inputStream: InputStream
    val outputStream: OutputStream
  }

  abstract fun open()

  abstract val isOpen: Boolean

  abstract fun accept(): Streams

  abstract val requesterProcessInfo: SshRequesterProcessInfo

  protected fun calcRequesterProcessInfo(clientPid: Long): SshRequesterProcessInfo {
    fun ProcessInfoUtil.ProcessInfo.toModel(pid: Long, processTree: String?): SshRequesterProcessInfo {
      // A missing executable path or command line becomes an empty string, so the model never gets
      // null for these two.
      val executableName = executable?.fileName?.toString() ?: ""
      val commandLine = commandLine ?: ""
      return SshRequesterProcessInfo(pid, executableName, commandLine, processTree)
    }

    val clientProcessInfo = ProcessInfoUtil.forCurrentOs.get(clientPid)

    // If the client process is 'ssh', it was most likely spawned by the actual client (e.g. 'git push'),
    // so report its parent process instead, together with the process tree up to the current process.
    val clientParentPid = clientProcessInfo.parentPid
    if (isSshProcess(clientProcessInfo) && clientParentPid != null) {
      val clientParentProcessInfo = ProcessInfoUtil.forCurrentOs.get(clientParentPid)
      // If the parent's executable is unknown, control falls through and the ssh process itself is
      // reported, with no tree.
      if (clientParentProcessInfo.executable != null) {
        val codeWithMePid = ProcessHandle.current().pid()
        val processTree = getProcessTree(clientProcessInfo, codeWithMePid)
        return clientParentProcessInfo.toModel(clientParentPid, processTree)
      }
    }
    return clientProcessInfo.toModel(clientPid, null)
  }

  protected abstract fun isSshProcess(process: ProcessInfoUtil.ProcessInfo): Boolean;

  abstract val key: String

  @Throws(IOException::class)
  abstract fun close()

  @Throws(IOException::class)
  abstract fun cleanup()

  private fun getProcessTree(processInfo: ProcessInfoUtil.ProcessInfo, targetProcessId: Long): String {
    val processUtil = ProcessInfoUtil.forCurrentOs
    // Follows parent links upward from the ssh process and keeps the process whose pid equals
    // targetProcessId. The walk stops there, or at the first process with no parent pid.
    val processList = generateSequence(processInfo) { process ->
      if (process.pid?.toLong() == targetProcessId) null
      else if (process.parentPid != null) processUtil.get(process.parentPid)
      else null
    }.toList()

    val result = buildString {
      // Reversing puts the topmost process first. Entry i is indented by 2*i spaces and gets a
      // branch mark, so the third entry starts with four spaces and then └─.
      processList.reversed().forEachIndexed { i, process ->
        if (i != 0) {
          repeat(2 * i) { append(" ") }
        }
        if (i != 0) {
          append("└─")
        }
        append(process.executable?.name).append(" [").append(process.pid).append("] ")
        append(process.commandLine).append('\n')
      }
    }
    return result
  }

  companion object {
    @JvmStatic
    val missingProcessInfo: SshRequesterProcessInfo = SshRequesterProcessInfo(-1, "", "", null)
  }
}
