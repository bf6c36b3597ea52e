// Stand-in for the IDE platform: hands out authentication data of an auth provider (on a remote host the client's).
package com.intellij.auth

interface GenericAuthService {
  /** The provider's answer to [request]; null when it has none. */
  suspend fun getAuthData(providerId: String, request: String): String?
}
