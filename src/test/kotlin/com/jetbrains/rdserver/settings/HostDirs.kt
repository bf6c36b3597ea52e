package com.jetbrains.rdserver.settings

import java.nio.file.Files
import java.nio.file.Path

/** Points the host's configuration, logs and VM options file at temporary folders, for the tests that change them. */
object HostDirs {
  /**
   * The system properties are set when this object is first touched. Only the log folder is
   * created; the config and VM options paths start out absent.
   */
  val root: Path = Files.createTempDirectory("rdserver-host-dirs")
  val config: Path = root.resolve("config").also { System.setProperty("ide.config.path", it.toString()) }
  val log: Path = Files.createDirectories(root.resolve("log")).also { System.setProperty("idea.log.path", it.toString()) }
  val vmOptions: Path = root.resolve("ide64.vmoptions").also { System.setProperty("vm.options.file", it.toString()) }
}
