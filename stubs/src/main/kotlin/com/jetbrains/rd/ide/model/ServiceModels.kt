// Stand-in for the generated protocol models: host and account information, authentication, plugin sync, telemetry and other small services.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal

data class HostIdeInfo(val productCode: String, val licenseMetadata: String?, val osName: String, val osVersion: String)

class HostInfoModel : RdExtBase() {
  val hostIdeInfo: RdOptionalProperty<HostIdeInfo> = bindableChild("hostIdeInfo", RdOptionalProperty())
}

val IProtocol.hostInfoModel: HostInfoModel get() = getOrCreateExtension(HostInfoModel::class) { HostInfoModel() }

data class AuthModelRequest(val providerId: String, val request: String)
data class AuthModelResponse(val response: String?)

class GenericAuthModel : RdExtBase() {
  val getAuthData: RdCall<AuthModelRequest, AuthModelResponse> = bindableChild("getAuthData", RdCall())
}

val IProtocol.genericAuthModel: GenericAuthModel get() = getOrCreateExtension(GenericAuthModel::class) { GenericAuthModel() }

// The account service's answers travel as JSON text, which the account integration reads back.
data class JbaUserModel(val json: String)
data class JbaAuthDataModel(val jbaUser: JbaUserModel?, val idToken: String?)
data class JbaServiceConfigurationModel(val json: String)
data class JbaLoginResultModel(val json: String)
data class JbaLicenseListResultModel(val json: String)
data class JbaAgreementAcceptanceResultModel(val json: String)
data class JbaAccessTokenResultModel(val json: String)

/** [loginMode] is the name of the login mode. */
data class LoginParams(val loginMode: String, val authProviderId: String?)
data class GetLicensesParams(val productCode: String)
data class IssueTrialLicenseParams(val consentOptions: List<String>, val productCode: String)
data class RecordAgreementAcceptanceParams(val productCode: String, val documentName: String, val acceptedVersion: String)
data class GetGlobalAccessTokenParams(val audience: String, val forceTokenReissue: Boolean)
data class GetOrgAccessTokenParams(val audience: String, val workspaceId: String, val forceTokenReissue: Boolean)

class JbaInfoModel : RdExtBase() {
  val jbaAuthData: RdProperty<JbaAuthDataModel?> = bindableChild("jbaAuthData", RdProperty(null))
  val getServiceConfiguration: RdCall<Unit, JbaServiceConfigurationModel> = bindableChild("getServiceConfiguration", RdCall())
  val performLogin: RdCall<LoginParams, JbaLoginResultModel> = bindableChild("performLogin", RdCall())
  val getAvailableLicenses: RdCall<GetLicensesParams, JbaLicenseListResultModel> = bindableChild("getAvailableLicenses", RdCall())
  val issueTrialLicense: RdCall<IssueTrialLicenseParams, JbaLicenseListResultModel> = bindableChild("issueTrialLicense", RdCall())
  val issueTrialLicenseDryRun: RdCall<GetLicensesParams, JbaLicenseListResultModel> = bindableChild("issueTrialLicenseDryRun", RdCall())
  val recordAgreementAcceptance: RdCall<RecordAgreementAcceptanceParams, JbaAgreementAcceptanceResultModel> =
    bindableChild("recordAgreementAcceptance", RdCall())
  val getGlobalAccessToken: RdCall<GetGlobalAccessTokenParams, JbaAccessTokenResultModel> = bindableChild("getGlobalAccessToken", RdCall())
  val getOrgAccessToken: RdCall<GetOrgAccessTokenParams, JbaAccessTokenResultModel> = bindableChild("getOrgAccessToken", RdCall())
}

val IProtocol.jbaInfoModel: JbaInfoModel get() = getOrCreateExtension(JbaInfoModel::class) { JbaInfoModel() }

class LanguagePluginsSyncModel : RdExtBase() {
  val isPluginInstalledOnClient: RdCall<String, Boolean> = bindableChild("isPluginInstalledOnClient", RdCall())
  val isPluginInstalledOnBackend: RdCall<String, Boolean> = bindableChild("isPluginInstalledOnBackend", RdCall())
  val installOnBackend: RdCall<String, Boolean> = bindableChild("installOnBackend", RdCall())
  val uninstallOnBackend: RdCall<String, Boolean> = bindableChild("uninstallOnBackend", RdCall())
  val disableOnBackend: RdCall<String, Boolean> = bindableChild("disableOnBackend", RdCall())
  val installOnBackendFinished: RdSignal<String> = bindableChild("installOnBackendFinished", RdSignal())
  val uninstallOnBackendFinished: RdSignal<String> = bindableChild("uninstallOnBackendFinished", RdSignal())
}

val IProtocol.languagePluginsSyncModel: LanguagePluginsSyncModel
  get() = getOrCreateExtension(LanguagePluginsSyncModel::class) { LanguagePluginsSyncModel() }

/** Spans of the host's tracing, as the bytes of an export request. */
class TelemetryModel : RdExtBase() {
  val telemetryToClient: RdSignal<ByteArray> = bindableChild("telemetryToClient", RdSignal())
}

fun IProtocol.getTelemetryModel(): TelemetryModel = getOrCreateExtension(TelemetryModel::class) { TelemetryModel() }

class StartupSequenceModel : RdExtBase() {
  val editorsOpened: RdProperty<Boolean> = bindableChild("editorsOpened", RdProperty(false))
}

val IProtocol.startupSequenceModel: StartupSequenceModel get() = getOrCreateExtension(StartupSequenceModel::class) { StartupSequenceModel() }

data class JetBrainsProtocolCommandParameter(val key: String, val value: String)

data class JetBrainsProtocolCommand(val target: String, val parameters: List<JetBrainsProtocolCommandParameter>, val fragment: String?)

class JetBrainsProtocolCommandModel : RdExtBase() {
  val executeJetBrainsProtocolCommand: RdSignal<JetBrainsProtocolCommand> = bindableChild("executeJetBrainsProtocolCommand", RdSignal())
}

data class WriteLockHolderToIndex(val name: String, val index: Int)

data class WriteLockInfo(val holders: List<WriteLockHolderToIndex>, val holdersSequence: List<Int>)

enum class RdDndTargetType { Default }

enum class RdDndActionType { Link, Move, Copy }

/** Where dropped items go relative to the target node. */
enum class RdDndOrderType { Before, Inside, After }
