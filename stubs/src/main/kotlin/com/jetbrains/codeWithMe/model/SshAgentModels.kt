// Stand-in for the generated protocol models: SSH agent requests the host forwards to the client's agent.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdProperty

data class SshRequesterProcessInfo(val pid: Long, val executableName: String, val commandLine: String, val processTree: String?)

data class RequestIdentitiesArg(val requesterProcessInfo: SshRequesterProcessInfo)

/**
 * As a Kotlin data class, equals and hashCode compare keyBlob and comment by array reference, so
 * two identities with the same bytes are not equal. rd-generated structs compare array fields by
 * content.
 */
@Suppress("ArrayInDataClass")
data class SshKeyIdentity(val keyBlob: ByteArray, val comment: ByteArray)

class SignRequestArg(
  val keyBlob: ByteArray,
  val data: ByteArray,
  val flags: UInt,
  val requesterProcessInfo: SshRequesterProcessInfo,
  val keyComment: String?,
)

abstract class SignRequestResult

class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()

/**
 * A plain class, so two failures are equal only if they are the same object. An rd-generated class
 * with no fields treats any two instances of the same type as equal.
 */
class FailureSignRequestResult : SignRequestResult()

class SshAgentProxyModel : RdExtBase() {
  val enabled = bindableChild("enabled", RdProperty(false))
  val requestIdentities = bindableChild("requestIdentities", RdCall<RequestIdentitiesArg, List<SshKeyIdentity>>())
  val signRequest = bindableChild("signRequest", RdCall<SignRequestArg, SignRequestResult>())
}
