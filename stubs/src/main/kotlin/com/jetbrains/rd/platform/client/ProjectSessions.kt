// Stand-in for the protocol library's IDE integration: the project sessions of a client, by protocol project id.
package com.jetbrains.rd.platform.client

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.toProjectOrNull

/** The session of the client in the project with [projectId]; null for no id or no such open project. */
fun ClientAppSession.getProjectSession(projectId: RdProjectId?): ClientProjectSession? =
  projectId?.toProjectOrNull()?.let { getProjectSession(it) }

@JvmName("projectSessionOf")
fun getProjectSession(session: ClientAppSession, projectId: RdProjectId?): ClientProjectSession? = session.getProjectSession(projectId)
