// Stand-in for the generated protocol models: the connection between the host and a client, and the client's permissions.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdProjectId

data class ClientTerminatedInfo(val clientId: String)

data class HostInfo(val hostName: String)

enum class UnattendedHostTerminationReason { EXIT }

data class HostTerminatedInfo(val hostInfo: HostInfo, val reason: UnattendedHostTerminationReason, val message: String?)

class CodeWithMeConnectionExtModel : RdExtBase() {
  val closeProject: RdSignal<RdProjectId> = bindableChild("closeProject", RdSignal())
  val clientTerminated: RdSignal<ClientTerminatedInfo> = bindableChild("clientTerminated", RdSignal())
  val unattendedHostTerminated: RdSignal<HostTerminatedInfo> = bindableChild("unattendedHostTerminated", RdSignal())
}

val IProtocol.codeWithMeConnectionExtModel: CodeWithMeConnectionExtModel
  get() = getOrCreateExtension(CodeWithMeConnectionExtModel::class) { CodeWithMeConnectionExtModel() }

/** Access levels by kind: the kind's type name to the level's ordinal. */
class UserPermissionModel : RdExtBase() {
  val accessLevels: RdMap<String, Int> = bindableChild("accessLevels", RdMap())
  val requestWriting: RdCall<List<RdFileId>, Unit> = bindableChild("requestWriting", RdCall())
}

fun IProtocol.getUserPermissionModel(): UserPermissionModel = getOrCreateExtension(UserPermissionModel::class) { UserPermissionModel() }
