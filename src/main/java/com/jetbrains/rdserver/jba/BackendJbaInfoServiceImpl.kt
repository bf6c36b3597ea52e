/*
 * Forwards each JetBrains account call to a delegate chosen by whether a controller client session
 * exists. controllerAppSessionStateIn seeds a state flow with the controller app session and
 * updates it as sessions start and end. transformLatest turns each session into a delegate built
 * on that session's model host, or into NoControllerServiceImplDelegate when there is none.
 * stateIn holds the current delegate, and every override reads it again, so calls follow the
 * session as it comes and goes.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

internal class BackendJbaInfoServiceImpl(cs: CoroutineScope) : LifetimedService(), JBAccountInfoService {
  /**
   * transformLatest cancels the block for the previous session when a new value arrives, so any
   * work still running for the old session's delegate is cancelled.
   */
  private val delegateState: StateFlow<BackendJbaInfoServiceDelegate> =
    controllerAppSessionStateIn(ApplicationManager.getApplication(), cs)
      .transformLatest { session ->
        if (session == null) {
          emit(NoControllerServiceImplDelegate)
        }
        else {
          // The delegate gets this child scope rather than cs, which ties its coroutines to this
          // session's run of the transform.
          coroutineScope {
            val modelHost = BackendJbaInfoModelHost.getInstance(session)
            val impl = BackendJbaInfoServiceDelegateImpl(
              cs = this,
              modelHost = modelHost
            )
            emit(impl)
          }
        }
      }
      .stateIn(cs, SharingStarted.Eagerly, initialValue = NoControllerServiceImplDelegate)

  /**
   * The delegate is read on every call and not cached, so each call uses whichever session is
   * current at that moment.
   */
  private val delegate: BackendJbaInfoServiceDelegate
    get() = delegateState.value

  override fun getUserData(): JBAccountInfoService.JBAData? = delegate.userData

  override fun getIdToken(): String? = delegate.idToken

  override fun getServiceConfiguration(): CompletableFuture<JBAccountInfoService.JbaServiceConfiguration> =
    delegate.serviceConfiguration

  override fun getGlobalAccessToken(
    audience: String,
    forceTokenReissue: Boolean
  ): CompletableFuture<JBAccountInfoService.AccessTokenResult> =
    delegate.getGlobalAccessToken(audience, forceTokenReissue)

  override fun getOrgAccessToken(
    audience: String,
    workspaceId: String,
    forceTokenReissue: Boolean
  ): CompletableFuture<JBAccountInfoService.AccessTokenResult> =
    delegate.getOrgAccessToken(audience, workspaceId, forceTokenReissue)

  override fun startLoginSession(
    loginMode: JBAccountInfoService.LoginMode
  ): JBAccountInfoService.LoginSession =
    delegate.startLoginSession(loginMode)

  override fun startLoginSession(
    loginMode: JBAccountInfoService.LoginMode,
    authProviderId: String?,
    clientMetadata: Map<String, String>
  ): JBAccountInfoService.LoginSession =
    delegate.startLoginSession(loginMode, authProviderId, clientMetadata)

  override fun performLogout(): CompletableFuture<JBAccountInfoService.LogoutResult> =
    delegate.performLogout()

  override fun getAvailableLicenses(productCode: String): CompletableFuture<JBAccountInfoService.LicenseListResult> =
    delegate.getAvailableLicenses(productCode)

  override fun getLicenses(
    productCode: String,
    expiredLicenseDays: Int
  ): CompletableFuture<JBAccountInfoService.LicenseListResult> =
    delegate.getLicenses(productCode, expiredLicenseDays)

  override fun issueTrialLicense(
    productCode: String,
    consentOptions: List<String>
  ): CompletableFuture<JBAccountInfoService.LicenseListResult> =
    delegate.issueTrialLicense(productCode, consentOptions)

  override fun recordAgreementAcceptance(
    productCode: String,
    documentName: String,
    acceptedVersion: Version
  ): CompletableFuture<JBAccountInfoService.AgreementAcceptanceResult> =
    delegate.recordAgreementAcceptance(productCode, documentName, acceptedVersion)

  override fun dryRunIssueTrialLicense(productCode: String): CompletableFuture<JBAccountInfoService.LicenseListResult> =
    delegate.dryRunIssueTrialLicense(productCode)
}

internal fun controllerAppSessionStateIn(
  application: Application,
  coroutineScope: CoroutineScope,
): StateFlow<ClientAppSession?> {
  // singleOrNull gives null when there are zero controller sessions or more than one, so the flow
  // starts as "no controller" in both cases.
  val mutableState = MutableStateFlow(ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).singleOrNull())
  // The subscription is tied to coroutineScope, so listening stops when that scope ends.
  application.messageBus.connect(coroutineScope).subscribe(RemoteClientSessionListener.TOPIC, object : RemoteClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      // Sessions that are not controllers leave the state unchanged.
      if (session.isController) {
        mutableState.value = session
        lifetime.onTermination {
          // The comparison is by identity, so when an older session ends it does not clear a newer
          // controller that has already replaced it.
          mutableState.update { if (it === session) null else it }
        }
      }
    }
  })
  return mutableState.asStateFlow()
}
