/*
 * Copies a remote session's data-sharing flag into the backend usage-statistics consent for as
 * long as the synced settings model's lifetime lasts.
 */
package com.jetbrains.rdserver.settings

import com.intellij.ide.gdpr.ConsentOptions
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.SyncedSettingsModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

internal class RemoteClientDataSharingSettingsListener : RootExtListener<SyncedSettingsModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: SyncedSettingsModel) {
    // The handler runs for each value the property reports within the lifetime; values from a
    // non-controller session are dropped.
    model.dataSharingEnabled.advise(lifetime) { isEnabled ->
      if (session.isController) {
        // only the controller's choice is applied to the backend consent options
        ConsentOptions.getInstance().setSendingUsageStatsAllowed(isEnabled)
      }
    }
  }
}
