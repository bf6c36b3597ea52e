package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsEnvCustomizer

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
