// Stand-in for the IDE platform: handles a command line passed to a running IDE by opening the directories it names.
package com.intellij.ide

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import java.nio.file.Files
import java.nio.file.Path

object CommandLineProcessor {
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): List<Project> {
    val base = Path.of(currentDirectory ?: System.getProperty("user.dir"))
    return args.filter { !it.startsWith("-") }
      .map { base.resolve(it).toAbsolutePath().normalize() }
      .filter { Files.isDirectory(it) }
      .map { ProjectManagerEx.getInstanceEx().openProject(it) }
  }
}
