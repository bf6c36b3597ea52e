// Stand-in for the IDE platform: the host's account and licence service (the plugin provides the implementation that asks the controller client). Nothing here grants a licence.
package com.intellij.ui;

import com.intellij.ide.gdpr.Version;
import com.intellij.util.messages.Topic;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface JBAccountInfoService {
  /** The logged-in user. */
  record JBAData(String id, String loginName, String email, String presentableName) { }

  record JbaServiceConfiguration(String accountUrl) { }

  enum LoginMode { AUTO, WEB, TOKEN }

  /** A login in progress; closing it abandons the login. */
  interface LoginSession {
    CompletableFuture<LoginResult> onCompleted();

    void close();
  }

  sealed interface LoginResult {
    record LoginSuccessful(JBAData jbaUser) implements LoginResult { }

    record LoginFailed(String errorMessage) implements LoginResult { }
  }

  sealed interface LogoutResult {
    record LogoutSuccessful() implements LogoutResult { }

    record LogoutFailed(String errorMessage) implements LogoutResult { }
  }

  record JBALicense(String licenseId, String productCode) { }

  sealed interface LicenseListResult {
    record LicenseList(List<JBALicense> licenses) implements LicenseListResult { }

    record RequestFailed(String errorMessage) implements LicenseListResult { }

    record RequestDeclined(String message) implements LicenseListResult { }
  }

  sealed interface AccessTokenResult {
    record AccessToken(String token) implements AccessTokenResult { }

    record AccessTokenFailed(String errorMessage) implements AccessTokenResult { }
  }

  sealed interface AgreementAcceptanceResult {
    record AgreementAccepted() implements AgreementAcceptanceResult { }

    record AgreementAcceptanceFailed(String errorMessage) implements AgreementAcceptanceResult { }
  }

  /** Told when the logged-in user changes (null: logged out). */
  interface AuthStateListener {
    Topic<AuthStateListener> TOPIC = new Topic<>("Account state", AuthStateListener.class);

    void authStateChanged(JBAData newAuthData);
  }

  JBAData getUserData();

  String getIdToken();

  CompletableFuture<JbaServiceConfiguration> getServiceConfiguration();

  CompletableFuture<AccessTokenResult> getGlobalAccessToken(String audience, boolean forceTokenReissue);

  CompletableFuture<AccessTokenResult> getOrgAccessToken(String audience, String workspaceId, boolean forceTokenReissue);

  default LoginSession startLoginSession(LoginMode loginMode) { return startLoginSession(loginMode, null, Map.of()); }

  LoginSession startLoginSession(LoginMode loginMode, String authProviderId, Map<String, String> clientMetadata);

  CompletableFuture<LogoutResult> performLogout();

  CompletableFuture<LicenseListResult> getAvailableLicenses(String productCode);

  CompletableFuture<LicenseListResult> getLicenses(String productCode, int expiredLicenseDays);

  CompletableFuture<LicenseListResult> issueTrialLicense(String productCode, List<String> consentOptions);

  CompletableFuture<LicenseListResult> dryRunIssueTrialLicense(String productCode);

  CompletableFuture<AgreementAcceptanceResult> recordAgreementAcceptance(String productCode, String documentName, Version acceptedVersion);
}
