// Stand-in for the protocol library's IDE integration: internal diagnostics (dumps, the state of recovery).
package com.jetbrains.rd.platform.internal

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import java.io.File
import java.io.Writer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** An action that writes a report to a file of its own. */
abstract class DumpAction : AnAction() {
  /** Writes the report [write] makes into a new file named after [name] in the temporary directory. */
  protected fun dumpToFile(project: Project, name: String, write: (Writer) -> Unit): File {
    val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
    val file = File(System.getProperty("java.io.tmpdir"), "$name-${project.name}-$stamp.txt")
    file.bufferedWriter().use(write)
    logger<DumpAction>().info("$name written to $file")
    return file
  }
}

/** Whether the host is rebuilding a client's editors after an error; this stand-in has no such recovery. */
object InsideRecoveryStatusService {
  fun isRecoveryInProgress(): Boolean = false
}
