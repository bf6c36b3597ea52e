/*
 * Supplies a backend account-info delegate for sessions without a controller app. The two
 * synchronous getters answer null, and every asynchronous or interactive call gets an
 * already-failed future from one shared helper. Callers can keep the completion handling they use
 * with a live delegate, but they see a CancellationException instead of data. No state is kept
 * between calls.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.ui.JBAccountInfoService.AccessTokenResult
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginSession
import com.intellij.ui.JBAccountInfoService.LogoutResult
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

/**
 * No-op delegate for [BackendJbaInfoServiceDelegate] used when there is no controller app session.
 *
 * All methods either fail fast with [CancellationException] or return neutral "no data" values:
 * - stateless data accessors return `null`;
 * - interactive flows return failed futures.
 */
internal object NoControllerServiceImplDelegate : BackendJbaInfoServiceDelegate {
  override fun getUserData(): JBAData? = null

  override fun getIdToken(): String? = null

  override fun getServiceConfiguration(): CompletableFuture<JbaServiceConfiguration> = cancelledFuture()

  override fun getGlobalAccessToken(
    audience: String,
    forceTokenReissue: Boolean,
  ): CompletableFuture<AccessTokenResult> = cancelledFuture()

  override fun getOrgAccessToken(
    audience: String,
    workspaceId: String,
    forceTokenReissue: Boolean,
  ): CompletableFuture<AccessTokenResult> = cancelledFuture()

  /**
   * Because this method returns a LoginSession rather than a future, the failed future is handed
   * to BackendLoginSessionImpl instead of being returned directly.
   */
  override fun startLoginSession(
    loginMode: LoginMode,
    authProviderId: String?,
    clientMetadata: Map<String, String>,
  ): LoginSession = BackendLoginSessionImpl(
    cancelledFuture(),
  )

  override fun performLogout(): CompletableFuture<LogoutResult> = cancelledFuture()

  override fun getAvailableLicenses(productCode: String): CompletableFuture<LicenseListResult> = cancelledFuture()

  override fun getLicenses(
    productCode: String,
    expiredLicenseDays: Int,
  ): CompletableFuture<LicenseListResult> = cancelledFuture()

  override fun issueTrialLicense(
    productCode: String,
    consentOptions: List<String>,
  ): CompletableFuture<LicenseListResult> = cancelledFuture()

  override fun dryRunIssueTrialLicense(productCode: String): CompletableFuture<LicenseListResult> = cancelledFuture()

  override fun recordAgreementAcceptance(
    productCode: String,
    documentName: String,
    acceptedVersion: Version,
  ): CompletableFuture<AgreementAcceptanceResult> = cancelledFuture()

  /**
   * Creates a new, already-completed future on each call. T is inferred from the caller's return
   * type, so one helper fits every result type. Because the cause is a CancellationException,
   * get() and join() throw it as is rather than wrapping it in an ExecutionException or
   * CompletionException.
   */
  private fun <T> cancelledFuture(): CompletableFuture<T> {
    return CompletableFuture.failedFuture(CancellationException("No controller app session"))
  }
}
