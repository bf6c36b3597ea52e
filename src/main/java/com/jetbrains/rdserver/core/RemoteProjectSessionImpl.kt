/*
 * Project session that ties a remote app session to a project and carries the client's Solution
 * model.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.impl.ProjectImpl
import com.jetbrains.rd.ide.model.Solution

class RemoteProjectSessionImpl(
  project: ProjectImpl,
  val solution: Solution,
  override val appSession: RemoteAppSessionImpl,
) : ClientProjectSessionImpl(appSession.clientId, appSession.type, project)
