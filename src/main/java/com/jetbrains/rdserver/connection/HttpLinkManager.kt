/*
 * An application service that holds an HTTP link and a gateway link. setLinks stores them as a
 * pair, and getLinks returns them only once both are set.
 */
package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger

@Service
class HttpLinkManager {
  companion object {
    private val LOG = Logger.getInstance(HttpLinkManager::class.java)

    /**
     * Throws rather than returning null, and puts the classloader and current client id in the
     * message.
     */
    fun getInstance(): HttpLinkManager {
      val serviceClass = HttpLinkManager::class.java
      val service = ApplicationManager.getApplication().getService(serviceClass)
      return service ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})")
    }
  }


  private var httpLink: String? = null
  private var gatewayLink: String? = null

  fun getLinks(): Pair<String, String>? {
    LOG.info("Get RD links")
    // Returns null when either link is missing, which is what makes the !! below safe.
    if (httpLink == null || gatewayLink == null) {
      LOG.debug("RD links are not set")
      return null
    }
    return Pair(httpLink!!, gatewayLink!!)
  }

  fun setLinks(httpLink: String, gatewayLink: String) {
    // A later call replaces the earlier pair and only logs a warning.
    if (this.httpLink != null || this.gatewayLink != null) {
      LOG.warn("RD links are already set, and would be overridden")
    }
    LOG.info("Set RD links. Links: $httpLink, $gatewayLink")
    this.httpLink = httpLink
    this.gatewayLink = gatewayLink
  }
}
