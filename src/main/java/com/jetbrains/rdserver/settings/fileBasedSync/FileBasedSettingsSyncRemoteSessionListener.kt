/*
 * Registers a file-based settings sync operation listener on the application state store's storage
 * manager when a controller session starts and the registry flag is enabled.
 */
package com.jetbrains.rdserver.settings.fileBasedSync

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.impl.stores.getStateStore
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener

internal class FileBasedSettingsSyncRemoteSessionListener : RemoteClientSessionListener {
  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    // Sessions that are not controllers, or a disabled flag, leave the storage manager without
    // this listener.
    if (session.isController && Registry.`is`("rdct.settings.enable.file.based.sync")) {
      // The listener is removed when the session's lifetime ends.
      application.getStateStore().storageManager.addOperationListener(FileBasedSettingsSyncOperationListener(), lifetime.createNestedDisposable())
    }
  }
}
