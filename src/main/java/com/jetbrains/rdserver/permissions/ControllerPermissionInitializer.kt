/*
 * Before an application session is initialized, a controller session gets full access written into
 * its protocol permission model for every access kind. Other sessions are left untouched here.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.getUserPermissionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.getProtocol

/**
 * For controller we should enable full permissions.
 */
internal class ControllerPermissionInitializer : RemoteClientSessionListener {
  override fun beforeAppSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    val protocolPermissions = session.getProtocol().getUserPermissionModel()
    if (session.isController) PermissionModel.FULL_ACCESS.writeTo(protocolPermissions)
  }
}
