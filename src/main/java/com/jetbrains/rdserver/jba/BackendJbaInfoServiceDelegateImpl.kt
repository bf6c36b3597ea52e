/*
 * Bridges the backend's account-info service to `modelHost`, so each call is answered by the model
 * rather than locally. Plain getters read the model's current values directly. Each asynchronous
 * request runs the matching suspend call of `modelHost` in a future started in `cs`. When the
 * object is constructed, it also starts relaying user-data changes from the model to application
 * listeners on the message bus, for as long as `cs` stays active.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.ui.JBAccountInfoService
import com.intellij.ui.JBAccountInfoService.AccessTokenResult
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginSession
import com.intellij.ui.JBAccountInfoService.LogoutResult
import com.intellij.util.application
import com.intellij.util.awaitCancellationAndInvoke
import com.jetbrains.rd.util.threading.coroutines.withLifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import java.util.concurrent.CompletableFuture

internal class BackendJbaInfoServiceDelegateImpl(
  private val cs: CoroutineScope,
  internal val modelHost: BackendJbaInfoModelHost,
) : BackendJbaInfoServiceDelegate {

  init {
    // The relay runs in its own coroutine of `cs`, so it stops when `cs` is cancelled.
    cs.launch {
      // The lifetime ends with this coroutine, and `advise` stops delivering model changes once it
      // ends.
      withLifetime { lifetime ->
        modelHost.userData.advise(lifetime) { jbaData ->
          application.messageBus.syncPublisher(JBAccountInfoService.AuthStateListener.TOPIC).authStateChanged(jbaData)
        }

        // On cancellation, listeners are told the user data is now null, so they do not keep a
        // stale signed-in state.
        awaitCancellationAndInvoke {
          application.messageBus.syncPublisher(JBAccountInfoService.AuthStateListener.TOPIC).authStateChanged(null)
        }
      }
    }
  }

  /**
   * Returns whatever value the model currently holds, without waiting for a remote call.
   */
  override fun getUserData(): JBAData? {
    return modelHost.userData.value
  }

  override fun getIdToken(): String? {
    return modelHost.idToken.value
  }

  override fun getServiceConfiguration(): CompletableFuture<JbaServiceConfiguration> {
    // Launched in `cs`, so cancelling `cs` also cancels any pending configuration request.
    return cs.future {
      modelHost.getServiceConfiguration()
    }
  }

  override fun getGlobalAccessToken(audience: String, forceTokenReissue: Boolean): CompletableFuture<AccessTokenResult> {
    return cs.future {
      modelHost.getGlobalAccessToken(audience, forceTokenReissue)
    }
  }

  override fun getOrgAccessToken(audience: String, workspaceId: String, forceTokenReissue: Boolean): CompletableFuture<AccessTokenResult> {
    return cs.future {
      modelHost.getOrgAccessToken(audience, workspaceId, forceTokenReissue)
    }
  }

  override fun startLoginSession(loginMode: LoginMode, authProviderId: String?, clientMetadata: Map<String, String>): LoginSession {
    // The login request starts as soon as the session is created, and the returned session only
    // wraps its future.
    val resultFuture = cs.future {
      modelHost.performLogin(loginMode, authProviderId)
    }
    return BackendLoginSessionImpl(resultFuture)
  }

  override fun performLogout(): CompletableFuture<LogoutResult> {
    TODO("Not yet implemented")
  }

  override fun getAvailableLicenses(productCode: String): CompletableFuture<LicenseListResult> {
    return cs.future {
      modelHost.getAvailableLicenses(productCode)
    }
  }

  override fun getLicenses(productCode: String, expiredLicenseDays: Int): CompletableFuture<LicenseListResult> {
    return cs.future {
      modelHost.getAvailableLicenses(productCode)
    }
  }

  override fun issueTrialLicense(productCode: String, consentOptions: List<String>): CompletableFuture<LicenseListResult> {
    return cs.future {
      modelHost.issueTrialLicense(productCode, consentOptions)
    }
  }

  override fun dryRunIssueTrialLicense(productCode: String): CompletableFuture<LicenseListResult> {
    return cs.future {
      modelHost.dryRunIssueTrialLicense(productCode)
    }
  }

  override fun recordAgreementAcceptance(productCode: String, documentName: String, acceptedVersion: Version): CompletableFuture<AgreementAcceptanceResult> {
    return cs.future {
      modelHost.recordAgreementAcceptance(productCode, documentName, acceptedVersion)
    }
  }
}
