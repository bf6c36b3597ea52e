/*
 * Hands out markup suppressors for a client session, chaining each new suppressor under a parent
 * or under the session-wide global one. A child subscribes to its parent's suppress events for the
 * child's own lifetime. Suppression therefore propagates down the chain until that lifetime ends.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime

class BackendMarkupSuppressors : LifetimedService() {
    companion object {
        fun getInstance(session: ClientAppSession): BackendMarkupSuppressors {
            // Looks the service up on the session; if the service is missing, it throws an error
            // that names the session.
            return (session as ClientSession).getService(BackendMarkupSuppressors::class.java)
                   ?: error("Can't find service for $session")
        }
    }

    val globalSuppressor: BackendMarkupSuppressor = BackendMarkupSuppressor(serviceLifetime)

    // The child is suppressed whenever the parent (or the global suppressor) is suppressed
    fun createSuppressor(lifetime: Lifetime,
                         parentId: String? = null,
                         parent: BackendMarkupSuppressor? = null): BackendMarkupSuppressor {
      val childSuppressor = BackendMarkupSuppressor(lifetime)

      val reason = parentId ?: "global markup suppressor"
      val suppressor = parent ?: globalSuppressor
      suppressor.onSuppress(lifetime) {
        childSuppressor.suppress(it, reason)
      }

      return childSuppressor
    }
}
