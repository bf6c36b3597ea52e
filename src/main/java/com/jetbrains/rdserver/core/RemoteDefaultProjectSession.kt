/*
 * Project session taking its client id and type from a remote app session, with an explicit
 * component manager for the base class.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAwareComponentManager
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project

class RemoteDefaultProjectSession(
    project: Project,
    componentManager: ClientAwareComponentManager,
    override val appSession: RemoteAppSessionImpl,
) : ClientProjectSessionImpl(appSession.clientId, appSession.type, componentManager, project)
