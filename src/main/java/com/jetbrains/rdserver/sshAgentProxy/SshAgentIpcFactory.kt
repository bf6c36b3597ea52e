package com.jetbrains.rdserver.sshAgentProxy

/**
 * Makes the IPC endpoints of this OS that local SSH clients reach the forwarded agent on; a key names one endpoint
 * (a socket path, a pipe name).
 */
interface SshAgentIpcFactory {
  /**
   * Whether an endpoint named by [key] is already present.
   */
  fun exists(key: String): Boolean

  fun generateKey(): String

  fun create(key: String): SshAgentIpc
}
