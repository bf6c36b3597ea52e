/*
 * Passes the before-app-session-initialized notification on to the publisher with the lifetime and
 * session unchanged, and does no other work.
 */
package com.jetbrains.rdserver.startup

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener

internal fun beforeAppSessionInitialized(
  publisher: RemoteClientSessionListener,
  lateAppSessionLifetime: LifetimeDefinition,
  appSession: RemoteAppSessionImpl,
) {
  publisher.beforeAppSessionInitialized(lateAppSessionLifetime, appSession)
}
