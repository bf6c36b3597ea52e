// Stand-in for the generated protocol models: pings, logs and fingerprints exchanged for diagnostics.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.UUID

data class LogFileData(val name: String, val uuid: UUID)

data class FingerprintsData(val fingerprints: List<String>)

class CodeWithMeDiagnosticsModel : RdExtBase() {
  val pingViaUiThread = bindableChild("pingViaUiThread", RdCall<Unit, Unit>())
  val pingDirect = bindableChild("pingDirect", RdCall<Unit, Unit>())
  val getLogsFromBackend = bindableChild("getLogsFromBackend", RdCall<RdProjectId?, LogFileData?>())
  val getLogsFromClient = bindableChild("getLogsFromClient", RdCall<Unit, LogFileData?>())
  val getFingerprints = bindableChild("getFingerprints", RdCall<Unit, FingerprintsData>())
}

val IProtocol.codeWithMeDiagnosticsModel: CodeWithMeDiagnosticsModel
  get() = getOrCreateExtension(CodeWithMeDiagnosticsModel::class) { CodeWithMeDiagnosticsModel() }
