/*
 * Implements a reference-counted suppression flag. Each suppress call opens a request that lasts
 * until its lifetime, intersected with the owner's, ends, and the flag stays true while any
 * request is open. onRelease listeners run when the flag turns false, and onSuppress hands out a
 * lifetime for each period in which it is true.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.whenTrue

class BackendMarkupSuppressor(private val lifetime: Lifetime) {
  private var suppressRequests = 0
  private var isSuppressed = Property(false)

  companion object {
    private val logger = logger<BackendMarkupSuppressor>()
  }

  fun shouldSuppress(): Boolean = isSuppressed.value

  fun onRelease(action: () -> Unit) {
    isSuppressed.change.advise(lifetime) {
      if (!it) action()
    }
  }

  fun onSuppress(lt: Lifetime, action: (Lifetime) -> Unit) {
    isSuppressed.whenTrue(lt) {
      action(it)
    }
  }

  fun suppress(suppressLifetime: Lifetime, reason: String) {
    // A lifetime that is already terminated adds no request, so the count stays balanced.
    if (suppressLifetime.isNotAlive) return
    logger.trace { "Starting suppression: $reason" }
    suppressRequests++
    if (suppressRequests > 0) isSuppressed.set(true)
    // With two overlapping requests, the count goes 1, 2, then 1 while still suppressed, then 0,
    // which clears the flag and runs the release listeners.
    suppressLifetime.intersect(lifetime).onTermination {
      suppressRequests--
      if (suppressRequests == 0) {
        logger.trace { "Stopping suppression: $reason" }
        isSuppressed.set(false)
      }
    }
  }
}
