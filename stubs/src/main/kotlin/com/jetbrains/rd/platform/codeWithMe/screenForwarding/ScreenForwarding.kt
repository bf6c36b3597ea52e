// Stand-in for the protocol library's IDE integration: where the screen forwarding server (xpra) is found.
package com.jetbrains.rd.platform.codeWithMe.screenForwarding

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.io.File

@Service(Service.Level.APP)
class ScreenForwardingCommonSettings {
  /** The xpra executable the user chose; empty to look it up on the PATH. */
  var xpraExecutablePath: String = ""

  companion object {
    fun getInstance(): ScreenForwardingCommonSettings = service()
  }
}

/** The chosen xpra executable, else the first xpra on the PATH; an error when there is none. */
fun getEffectiveXpraExecutablePath(): String {
  ScreenForwardingCommonSettings.getInstance().xpraExecutablePath.takeIf { it.isNotBlank() }?.let { return it }
  val names = if (File.separatorChar == '\\') listOf("xpra.exe", "Xpra_cmd.exe") else listOf("xpra")
  return System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).filter { it.isNotEmpty() }
           .flatMap { dir -> names.map { File(dir, it) } }
           .firstOrNull { it.isFile && it.canExecute() }?.path
         ?: error("xpra is not found on the PATH; choose its executable in the screen forwarding settings")
}
