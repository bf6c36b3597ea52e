/*
 * Rebuilds a navigatables-array timestamp from a timestamp-set model; the data-context path is not
 * supported and yields the empty set.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.NavigatablesArrayTimestampModel
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider

internal class BackendNavigatablesArrayTimestampProvider : BackendActionTimestampProvider {
  override fun createSet(dataContext: DataContext): ActionTimestampSet {
    // Not implemented
    return ActionTimestampSet.EMPTY
  }

  override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
    // The project session is resolved before the model is searched, so a set whose project cannot
    // be found gives EMPTY even if it holds a matching model.
    val projectId = setModel.getProjectId()
    val session = getProjectSession(
      ClientSessionsUtil.getCurrentSession(application),
      projectId
    ) ?: return ActionTimestampSet.EMPTY

    NavigatablesArrayTimestamp.NAME
    val model = setModel.models.find { it is NavigatablesArrayTimestampModel } as? NavigatablesArrayTimestampModel ?: return ActionTimestampSet.EMPTY

    // The navigatables go on as the model lists them, together with the session, without being
    // resolved here.
    return ActionTimestampSet(NavigatablesArrayTimestamp(session, model.navigatables))
  }
}
