/*
 * Implements SshAgentConnection by sending identity listing and signing requests over an RD
 * protocol model, blocking for each reply within the given RPC timeouts.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshAgentProxyModel
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection

@Suppress("EXPERIMENTAL_API_USAGE")
internal class SshAgentConnectionOverProtocol(val model: SshAgentProxyModel, private val timeouts: RpcTimeouts) : SshAgentConnection {
  override fun requestIdentities(request: RequestIdentitiesArg): List<SshKeyIdentity> {
    // Blocks the caller until the other side answers or the timeouts elapse.
    return model.requestIdentities.sync(request, timeouts)
  }

  override fun sign(request: SignRequestArg): SignRequestResult {
    // Follows the same blocking call pattern as requestIdentities.
    return model.signRequest.sync(request, timeouts)
  }
}
