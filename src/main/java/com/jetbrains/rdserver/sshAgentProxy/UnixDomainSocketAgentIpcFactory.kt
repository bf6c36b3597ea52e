/*
 * Keys are socket file paths: generateKey picks a new path, exists checks whether that file is
 * present, and create builds an endpoint for a path without binding it.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.generateUnixDomainSocketPath
import java.nio.file.Files
import java.nio.file.Path

class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  override fun generateKey(): String {
    return generateUnixDomainSocketPath()
  }

  override fun create(key: String): SshAgentIpc {
    val path = Path.of(key)
    return UnixDomainSocketAgentIpc(path)
  }
}
