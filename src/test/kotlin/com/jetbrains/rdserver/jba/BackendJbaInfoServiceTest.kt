/*
 * Tests the backend JBAccountInfoService against the controller's jbaInfoModel. The first test
 * sets the controller's account and call handlers and checks that the service's user data, id
 * token, licences, trial, login and access token come from them. The second ends the controller's
 * connection and expects cancelled requests and no account. The third watches AuthStateListener
 * for account changes. Answers cross the protocol asynchronously, so the tests wait with waitFor
 * and read the service afresh each time.
 */
package com.jetbrains.rdserver.jba

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService
import com.intellij.ui.JBAccountInfoService.AccessTokenResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.JBALicense
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaAccessTokenResultModel
import com.jetbrains.rd.ide.model.JbaAuthDataModel
import com.jetbrains.rd.ide.model.JbaLicenseListResultModel
import com.jetbrains.rd.ide.model.JbaLoginResultModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BackendJbaInfoServiceTest {
  /**
   * A getter, not a stored value, so each use looks the service up again.
   */
  private val service get() = service<JBAccountInfoService>()

  private fun assertCancelled(future: Future<*>) {
    // A cancelled future may throw CancellationException itself or wrap it, so the check accepts
    // the failure or its cause.
    val failure = assertThrows<Exception> { future.get(10, TimeUnit.SECONDS) }
    assertInstanceOf(CancellationException::class.java, failure as? CancellationException ?: failure.cause)
  }

  @Test
  fun `account, login, token and licence requests are answered by the controller, whose refusals stand`() {
    val trials = mutableListOf<IssueTrialLicenseParams>()
    Controller.connection.act { protocol ->
      val model = protocol.jbaInfoModel
      model.jbaAuthData.set(JbaAuthDataModel(JbaUserModel("""{"id":"7","loginName":"ann"}"""), "id-token"))
      model.getAvailableLicenses.set { JbaLicenseListResultModel("""{"licenses":[{"licenseId":"L-1","productCode":"${it.productCode}"}]}""") }
      // The handler records each request before answering with only a message, so the test can
      // check the parameters the service sent.
      model.issueTrialLicense.set { trials += it; JbaLicenseListResultModel("""{"message":"No trial for this account"}""") }
      model.performLogin.set { JbaLoginResultModel("""{"jbaUser":{"id":"7","loginName":"ann"}}""") }
      model.getGlobalAccessToken.set { JbaAccessTokenResultModel("""{"token":"for-${it.audience}"}""") }
    }
    Controller.appSession
    waitFor("the controller's account") { service.userData?.takeIf { it.loginName == "ann" } }
    assertEquals("id-token", service.idToken)
    // The licence's product code echoes the requested "SB" through the handler's template.
    assertEquals(LicenseListResult.LicenseList(listOf(JBALicense("L-1", "SB"))), service.getAvailableLicenses("SB").get(10, TimeUnit.SECONDS))
    // A message-only answer from the controller must come back as RequestDeclined.
    assertInstanceOf(LicenseListResult.RequestDeclined::class.java, service.issueTrialLicense("SB", listOf("eula")).get(10, TimeUnit.SECONDS))
    assertEquals(listOf(IssueTrialLicenseParams(listOf("eula"), "SB")), trials)
    // The two nulls match fields absent from the controller's user JSON.
    assertEquals(LoginResult.LoginSuccessful(JBAData("7", "ann", null, null)),
                 service.startLoginSession(JBAccountInfoService.LoginMode.WEB).onCompleted().get(10, TimeUnit.SECONDS))
    // The token text "for-ai" shows that the audience "ai" reached the controller's handler.
    assertEquals(AccessTokenResult.AccessToken("for-ai"), service.getGlobalAccessToken("ai", false).get(10, TimeUnit.SECONDS))
  }

  @Test
  fun `without a controller, licence requests fail and there is no account`() {
    Controller.connection.terminate()
    // The service turns to the state without a controller once it hears that the controller's session ended.
    val failure = waitFor("the licence request to fail") { runCatching { service.getAvailableLicenses("SB").get(10, TimeUnit.SECONDS) }.exceptionOrNull() }
    // As in assertCancelled, the cancellation may arrive wrapped.
    assertInstanceOf(CancellationException::class.java, failure as? CancellationException ?: failure.cause)
    waitFor("no account") { (service.userData == null).takeIf { it } }
    assertCancelled(service.startLoginSession(JBAccountInfoService.LoginMode.AUTO).onCompleted())
    // Waits until a controller session exists again, so later tests find one.
    TestHost.waitFor("the controller back") { Controller.appSession }
  }

  @Test
  fun `a change of the controller's account reaches the account listeners`() {
    val seen = CopyOnWriteArrayList<String?>()
    val bus = ApplicationManager.getApplication().messageBus.connect()
    // Setting jbaAuthData on the controller side stands for a sign-in; the id token is left null.
    fun signIn(name: String) = Controller.connection.act { it.jbaInfoModel.jbaAuthData.set(JbaAuthDataModel(JbaUserModel("""{"id":"$name","loginName":"$name"}"""), null)) }
    try {
      bus.subscribe(JBAccountInfoService.AuthStateListener.TOPIC, JBAccountInfoService.AuthStateListener { seen += it?.loginName })
      signIn("bea")
      Controller.appSession
      waitFor("the account told to the listeners") { service.userData.let { seen.takeIf { "bea" in it } } }
      signIn("cid")
      waitFor("the change told to the listeners") { seen.takeIf { "cid" in it } }
    }
    finally {
      // Disconnecting drops the listener so it hears no account changes from other tests.
      bus.disconnect()
    }
  }
}
