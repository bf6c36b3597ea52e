/*
 * Routes the environment of each launched command line through
 * customizeSshAuthSockToForwardingSocket, with one shared logger.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CommandLineEnvCustomizer
import com.intellij.openapi.diagnostic.Logger

internal class SshAgentCommandLineEnvCustomizer : CommandLineEnvCustomizer {
  companion object {
    private val logger = Logger.getInstance(SshAgentCommandLineEnvCustomizer::class.java)
  }

  override fun customizeEnv(commandLine: GeneralCommandLine, environment: MutableMap<String, String>) {
    // The command line is not consulted; null goes in its place and only the environment map is
    // passed.
    customizeSshAuthSockToForwardingSocket(null, environment, logger)
  }
}
