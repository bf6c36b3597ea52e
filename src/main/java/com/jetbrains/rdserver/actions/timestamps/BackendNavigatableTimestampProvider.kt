/*
 * Rebuilds a single-navigatable timestamp from a timestamp-set model; building one from a data
 * context is not supported and yields the empty set.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.SingleNavigatableTimestampModel
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider

internal class BackendNavigatableTimestampProvider : BackendActionTimestampProvider {
  override fun createSet(dataContext: DataContext): ActionTimestampSet {
    // Not implemented
    return ActionTimestampSet.EMPTY
  }

  override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
    NavigatableTimestamp.NAME
    // Only the first SingleNavigatableTimestampModel in the set is used; without one the result is
    // EMPTY.
    val model = setModel.models.find { it is SingleNavigatableTimestampModel } as? SingleNavigatableTimestampModel ?: return ActionTimestampSet.EMPTY
    val projectId = setModel.getProjectId()
    // Finds the project session from the current application-level client session and the set's
    // project id; if none matches, the result is EMPTY.
    val session = getProjectSession(
      ClientSessionsUtil.getCurrentSession(application),
      projectId
    ) ?: return ActionTimestampSet.EMPTY
    // The navigatable is recreated against that project, and EMPTY is returned if that gives null.
    val navigatable = model.navigatable.fromModel(session.project) ?: return ActionTimestampSet.EMPTY

    return ActionTimestampSet(NavigatableTimestamp(navigatable, model))
  }
}
