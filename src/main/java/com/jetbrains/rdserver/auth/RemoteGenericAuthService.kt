/*
 * Serves generic auth data for a client session by forwarding the provider id and request to the
 * connected client over the protocol, not by computing it locally.
 */
package com.jetbrains.rdserver.auth

import com.intellij.auth.GenericAuthService
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.AuthModelRequest
import com.jetbrains.rd.ide.model.genericAuthModel
import com.jetbrains.rdserver.core.protocol
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@ApiStatus.Experimental
class RemoteGenericAuthService(val session: ClientAppSession): GenericAuthService {
  /**
   * Suspends until the remote call completes and returns its nullable response field unchanged.
   */
  override suspend fun getAuthData(providerId: String, request: String): String? {
    return session.protocol.genericAuthModel.getAuthData.startSuspending(
      AuthModelRequest(
        providerId, request,
      )
    ).response
  }
}
