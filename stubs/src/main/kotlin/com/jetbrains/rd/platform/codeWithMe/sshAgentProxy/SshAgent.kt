// Stand-in for the protocol library's IDE integration: the SSH agent protocol's messages and a connection to an agent.
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import java.nio.file.Files

/** Message numbers of the SSH agent protocol. */
@Suppress("EnumEntryName")
enum class SSH_AGENT_COMMAND(val value: Byte) {
  SSH_AGENT_FAILURE(5),
  SSH_AGENTC_REQUEST_IDENTITIES(11),
  SSH_AGENT_IDENTITIES_ANSWER(12),
  SSH_AGENTC_SIGN_REQUEST(13),
  SSH_AGENT_SIGN_RESPONSE(14),
  SSH_AGENTC_EXTENSION(27),
}

/** An agent that holds keys: lists them and signs with them. */
interface SshAgentConnection {
  fun requestIdentities(request: RequestIdentitiesArg): List<SshKeyIdentity>

  fun sign(request: SignRequestArg): SignRequestResult
}

/** A path for a new Unix domain socket, in a directory only this user can enter. */
fun generateUnixDomainSocketPath(): String {
  val directory = Files.createTempDirectory("ssh-agent")
  directory.toFile().setReadable(false, false)
  directory.toFile().setReadable(true, true)
  return directory.resolve("agent.sock").toString()
}
