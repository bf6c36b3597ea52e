// Stand-in for the IDE platform: packs the IDE's log files (the folder named by idea.log.path) into a zip.
package com.intellij.ide.logsUploader

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object LogPacker {
  suspend fun packLogs(project: Project?): Path {
    val zip = Files.createTempFile("logs-", ".zip")
    val logDir = System.getProperty("idea.log.path")?.let { Path.of(it) }
    ZipOutputStream(Files.newOutputStream(zip)).use { out ->
      if (logDir != null && Files.isDirectory(logDir)) {
        Files.walk(logDir).use { paths ->
          paths.filter { Files.isRegularFile(it) }.forEach { file ->
            out.putNextEntry(ZipEntry(logDir.relativize(file).toString().replace('\\', '/')))
            Files.copy(file, out)
            out.closeEntry()
          }
        }
      }
    }
    return zip
  }
}
