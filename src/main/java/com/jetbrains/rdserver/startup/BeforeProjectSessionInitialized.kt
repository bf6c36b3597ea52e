/*
 * Passes the before-project-session-initialized notification on to the publisher with the lifetime
 * and project session unchanged, and does no other work.
 */
package com.jetbrains.rdserver.startup

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl

internal fun beforeProjectSessionInitialized(
  publisher: RemoteClientSessionListener,
  lateProjectSessionLifetime: LifetimeDefinition,
  projectSession: RemoteProjectSessionImpl,
) {
  publisher.beforeProjectSessionInitialized(lateProjectSessionLifetime, projectSession)
}
