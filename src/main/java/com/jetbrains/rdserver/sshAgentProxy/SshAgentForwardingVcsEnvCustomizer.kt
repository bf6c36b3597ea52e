package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.sessions
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsEnvCustomizer
import com.intellij.util.application
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.absolutePathString
import kotlin.io.path.isRegularFile

class SshAgentForwardingVcsEnvCustomizer : VcsEnvCustomizer() {
  companion object {
    private val LOG = logger<SshAgentForwardingVcsEnvCustomizer>()
  }

  /**
   * Points the VCS process environment at the forwarding socket so ssh run by the VCS uses the
   * forwarded agent.
   */
  override fun customizeCommandAndEnvironment(project: Project?, envs: MutableMap<String, String>, context: VcsExecutableContext) {
    customizeSshAuthSockToForwardingSocket(project, envs, LOG)
  }
}

/**
 * Sets SSH_AUTH_SOCK in envs to the forwarder's IPC key, and on Windows may also set
 * GIT_SSH_COMMAND. Leaves envs untouched unless exactly one remote session exists and it is the
 * controller.
 */
fun customizeSshAuthSockToForwardingSocket(project: Project?,
                                           envs: MutableMap<String, String>,
                                           logger: Logger) {
  // singleOrNull yields null both for zero sessions and for more than one, so two remote clients
  // also skip forwarding.
  val client = application.sessions(ClientKind.REMOTE).singleOrNull()
  if (client == null || !client.isController) {
    // we don't know what host is active client right now in this case
    if (logger.isTraceEnabled) {
      logger.trace("No controller user connected or there are some non-controller user. Skip using Ssh agent forwarding because we cannot identify which activity is running right now")
    }
    return
  }

  // Null when no forwarder has been created yet.
  val socketName = SshAgentIpcService.getInstance().ipcKey
  if (socketName == null) {
    if (logger.isTraceEnabled) {
      logger.trace("Agent ipc key is null")
    }
    return
  }

  logger.debug("Agent forwarder is active. Passing SSH_AUTH_SOCK=$socketName into VCS environment")
  envs["SSH_AUTH_SOCK"] = socketName
  // The GIT_SSH_COMMAND override below applies only on Windows; other platforms stop after
  // SSH_AUTH_SOCK.
  if (!SystemInfo.isWindows) {
    return
  }

  // On Windows, point Git at the system OpenSSH client when nothing else is configured
  try {
    // Any failure here, such as the git probe failing to start, is logged and swallowed, so
    // SSH_AUTH_SOCK stays set regardless.
    replaceDefaultGitSshWithWindowsOneIfPresent(project, logger, envs)
  }
  catch (e: Throwable) {
    logger.warn("Failed to replace default Git SSH with Windows one", e)
  }
}

private fun replaceDefaultGitSshWithWindowsOneIfPresent(project: Project?,
                                                        logger: Logger,
                                                        envs: MutableMap<String, String>) {
  if (project == null) {
    if (logger.isTraceEnabled) {
      logger.trace("Project is null")
    }
    return
  }
  // Don't override someone's custom git configuration
  if (System.getenv("GIT_SSH_COMMAND") != null) {
    if (logger.isTraceEnabled) {
      logger.trace("GIT_SSH_COMMAND is already set")
    }
    return
  }
  if (System.getenv("GIT_SSH") != null) {
    if (logger.isTraceEnabled) {
      logger.trace("GIT_SSH is already set")
    }
    return
  }

  // check whether any Git repository sets its own 'git config core.sshCommand'
  val hasAnyNonStandardGitSshConfigurations = ProjectLevelVcsManager.getInstance(project).allVcsRoots.any { root ->
    val vcs = root.vcs ?: return@any false

    // Non-Git roots never block the override; any() stops at the first Git root reporting a custom
    // command.
    if (vcs.name == "Git") {
      val path = root.path.toNioPath()
      isGitWithCustomSshConfiguration(path, logger)
    }
    else {
      false
    }
  }
  if (hasAnyNonStandardGitSshConfigurations) {
    if (logger.isTraceEnabled) {
      logger.trace("non-standard git configuration")
    }
    return
  }

  // If WINDIR is unset, Path.of receives null and throws; the caller's catch handles it.
  val path = Path.of(System.getenv("WINDIR"))
  val sshPath = path.resolve("System32").resolve("OpenSSH").resolve("ssh.exe")
  if (!sshPath.isRegularFile()) {
    if (logger.isTraceEnabled) {
      logger.trace("$sshPath either does not exist or is not a file")
    }
    return
  }

  // Backslashes are doubled because the value is read as a shell-style command, where a single
  // backslash escapes the next character. Example: C:\Windows becomes C:\\Windows.
  val sshPathMsys2Compatible = sshPath.absolutePathString().replace("\\", "\\\\")
  envs["GIT_SSH_COMMAND"] = sshPathMsys2Compatible
  if (logger.isTraceEnabled) {
    logger.trace("Setting GIT_SSH_COMMAND to $sshPathMsys2Compatible")
  }
}

/**
 * Returns `false` only if
 * ```
 * > git config --get core.sshCommand
 * C:/ProgramFiles/Git/usr/bin/ssh.exe  # or some other output
 * ```
 * returns exit code 1, which means that either
 * * `git config` could not run at all; or
 * * `core.sshCommand` config is in an erroneous state; or
 * * config does not contain `core.sshCommand` at all
 */
private fun isGitWithCustomSshConfiguration(path: Path, logger: Logger): Boolean {
  // Runs with the root as working directory, so repository-local, global and system config all
  // count.
  val cli = GeneralCommandLine("git")
    .withParameters("config", "--get", "core.sshCommand")
    .withWorkingDirectory(path)
  // Blocks for up to 5 seconds per Git root.
  val p = cli.toProcessBuilder().start()
  if (p.waitFor(5, TimeUnit.SECONDS)) {
    // git config --get exits 1 when the key is absent. Every other outcome, including timeout, is
    // treated as a custom command.
    if (p.exitValue() == 1) {
      return false  // OK, no custom SSH command was found
    }
    // else: the exit code is not 1; fall-through
  }
  // else: the process did not finish in time; fall-through

  val output = p.inputStream.bufferedReader().readText() // need to read either way, otherwise process may not complete due to output buffer overflow
  if (logger.isTraceEnabled) {
    logger.trace("${cli.preparedCommandLine} stdout: $output")
  }
  return true
}
