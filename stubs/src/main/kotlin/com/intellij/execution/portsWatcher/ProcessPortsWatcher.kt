// Stand-in for the IDE platform: watches which TCP ports a process and its children listen on (read from /proc).
package com.intellij.execution.portsWatcher

import com.intellij.platform.eel.provider.EelDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.nio.file.Files

interface ListeningPort {
  val port: Int
}

/** pid is the listening process, when known. */
data class ListeningPortImpl(override val port: Int, val pid: Long?) : ListeningPort

interface ListeningPortHandler {
  fun onPortListeningStarted(port: ListeningPort)
  fun onPortListeningEnded(port: ListeningPort)
}

enum class PortListeningOptions { INCLUDE_SELF_AND_CHILDREN, INCLUDE_CHILDREN }

/** Polls once a second until the scope ends or the root process exits; then every port still open is reported ended. */
class ProcessPortsWatcher private constructor(private val rootPid: Long, private val options: PortListeningOptions) {
  @Volatile
  private var listeningPorts: Set<ListeningPortImpl> = emptySet()

  private fun watchedPids(): List<Long> {
    val root = ProcessHandle.of(rootPid).orElse(null) ?: return emptyList()
    val children = root.descendants().map { it.pid() }.toList()
    return if (options == PortListeningOptions.INCLUDE_SELF_AND_CHILDREN) listOf(rootPid) + children else children
  }

  private fun scan(): Set<ListeningPortImpl> {
    val inodeToPid = HashMap<String, Long>()
    for (pid in watchedPids()) {
      File("/proc/$pid/fd").listFiles()?.forEach { fd ->
        val target = runCatching { Files.readSymbolicLink(fd.toPath()).toString() }.getOrNull()
        if (target != null && target.startsWith("socket:[")) inodeToPid[target.removePrefix("socket:[").removeSuffix("]")] = pid
      }
    }
    if (inodeToPid.isEmpty()) return emptySet()
    val result = HashSet<ListeningPortImpl>()
    for (table in listOf("/proc/net/tcp", "/proc/net/tcp6")) {
      val lines = runCatching { File(table).readLines() }.getOrNull() ?: continue
      for (line in lines.drop(1)) {
        val columns = line.trim().split(Regex("\\s+"))
        if (columns.size < 10 || columns[3] != "0A") continue // 0A: LISTEN
        val pid = inodeToPid[columns[9]] ?: continue
        result.add(ListeningPortImpl(columns[1].substringAfterLast(':').toInt(16), pid))
      }
    }
    return result
  }

  private fun update(now: Set<ListeningPortImpl>, listener: ListeningPortHandler) {
    val before = listeningPorts
    listeningPorts = now
    for (port in before - now) listener.onPortListeningEnded(port)
    for (port in now - before) listener.onPortListeningStarted(port)
  }

  companion object {
    fun startWatching(
      eelDescriptor: EelDescriptor,
      rootPid: Long,
      listener: ListeningPortHandler,
      scope: CoroutineScope,
      options: PortListeningOptions = PortListeningOptions.INCLUDE_SELF_AND_CHILDREN,
    ): ProcessPortsWatcher {
      val watcher = ProcessPortsWatcher(rootPid, options)
      scope.launch(Dispatchers.IO) {
        try {
          while (isActive && ProcessHandle.of(rootPid).map { it.isAlive }.orElse(false)) {
            watcher.update(watcher.scan(), listener)
            delay(1000)
          }
        }
        finally {
          watcher.update(emptySet(), listener)
        }
      }
      return watcher
    }
  }
}
