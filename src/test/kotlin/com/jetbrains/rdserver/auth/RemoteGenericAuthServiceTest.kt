/*
 * Checks that the GenericAuthService of the controller's app session gets its auth data by asking
 * that session's client over the generic auth model.
 */
package com.jetbrains.rdserver.auth

import com.intellij.auth.GenericAuthService
import com.jetbrains.rd.ide.model.AuthModelResponse
import com.jetbrains.rd.ide.model.genericAuthModel
import com.jetbrains.rdserver.ide.Controller
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RemoteGenericAuthServiceTest {
  @Test
  fun `auth data is asked of the session's client`() {
    // The client's handler echoes both parts of the request as "providerId:request", so the result
    // shows each argument reached the client.
    Controller.connection.act { protocol ->
      protocol.genericAuthModel.getAuthData.set { request -> AuthModelResponse("${request.providerId}:${request.request}") }
    }
    val service = Controller.appSession.getService(GenericAuthService::class.java)
    // The call is made inside `runBlocking`, and the answer "vcs:token" is the client handler's
    // reply.
    assertEquals("vcs:token", runBlocking { service.getAuthData("vcs", "token") })
  }
}
