/*
 * Exposes JetBrains Account operations on a client session's backend by forwarding each one over
 * the session's protocol model. Each suspend method packs its arguments into a model params
 * object, awaits the matching remote call with startSuspending, and converts the reply back to the
 * platform type with fromModel. Two reactive views, built from the model's auth data property,
 * follow the current user and ID token. Callers get the instance from the session's service
 * container.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService
import com.intellij.ui.JBAccountInfoService.AccessTokenResult
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.GetGlobalAccessTokenParams
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.GetOrgAccessTokenParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.protocol

class BackendJbaInfoModelHost(private val session: ClientAppSession) {

  companion object {
    /**
     * Looks the host up in the given session's own service container, so each session gets a
     * separate host.
     */
    fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost = session.service()
  }

  /**
   * A getter, so it reads session.protocol anew on every access instead of caching the model.
   */
  private val jbaInfoModel: JbaInfoModel
    get() = session.protocol.jbaInfoModel

  val userData: IPropertyView<JBAccountInfoService.JBAData?>
  val idToken: IPropertyView<String?>

  init {
    // Both views map the same jbaAuthData property, so they change together. When the auth data is
    // null, both views are null.
    userData = jbaInfoModel.jbaAuthData.map { jbaAuthData ->
      jbaAuthData?.jbaUser?.fromModel()
    }
    idToken = jbaInfoModel.jbaAuthData.map { jbaAuthData ->
      jbaAuthData?.idToken
    }
  }

  suspend fun getServiceConfiguration(): JbaServiceConfiguration {
    // startSuspending suspends the caller until the remote side replies. Unit is passed because
    // this call takes no arguments.
    val configuration = jbaInfoModel.getServiceConfiguration.startSuspending(Unit)
    return configuration.fromModel()
  }

  suspend fun performLogin(loginMode: LoginMode, authProviderId: String?): LoginResult {
    val params = LoginParams(loginMode.toModel(), authProviderId)
    val result = jbaInfoModel.performLogin.startSuspending(params)
    return result.fromModel()
  }

  suspend fun getAvailableLicenses(productCode: String): LicenseListResult {
    val params = GetLicensesParams(productCode)
    val result = jbaInfoModel.getAvailableLicenses.startSuspending(params)
    return result.fromModel()
  }

  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): LicenseListResult {
    // The params constructor takes consentOptions before productCode, the reverse of this method's
    // parameter order.
    val params = IssueTrialLicenseParams(consentOptions, productCode)
    val result = jbaInfoModel.issueTrialLicense.startSuspending(params)
    return result.fromModel()
  }

  suspend fun dryRunIssueTrialLicense(productCode: String): LicenseListResult {
    // The dry run reuses GetLicensesParams, so it carries only the product code, but it calls the
    // separate issueTrialLicenseDryRun endpoint.
    val params = GetLicensesParams(productCode)
    val result = jbaInfoModel.issueTrialLicenseDryRun.startSuspending(params)
    return result.fromModel()
  }

  suspend fun recordAgreementAcceptance(productCode: String, documentName: String, acceptedVersion: Version): AgreementAcceptanceResult {
    // The version is sent in its string form.
    val params = RecordAgreementAcceptanceParams(productCode, documentName, acceptedVersion.toString())
    val result = jbaInfoModel.recordAgreementAcceptance.startSuspending(params)
    return result.fromModel()
  }

  suspend fun getGlobalAccessToken(audience: String, forceTokenReissue: Boolean): AccessTokenResult {
    val params = GetGlobalAccessTokenParams(audience, forceTokenReissue)
    val result = jbaInfoModel.getGlobalAccessToken.startSuspending(params)
    return result.fromModel()
  }

  suspend fun getOrgAccessToken(audience: String, workspaceId: String, forceTokenReissue: Boolean): AccessTokenResult {
    // This matches getGlobalAccessToken except that it also carries workspaceId.
    val params = GetOrgAccessTokenParams(audience, workspaceId, forceTokenReissue)
    val result = jbaInfoModel.getOrgAccessToken.startSuspending(params)
    return result.fromModel()
  }
}
