/*
 * Builds the timestamp set for a run configuration from one of two sources. The first is a local
 * data context holding run configuration settings. The second is a received model set, which must
 * also carry a project model so the project can be found. Each path returns
 * ActionTimestampSet.EMPTY as soon as any needed piece is missing.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.execution.ui.RUN_CONFIGURATION_KEY
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.ide.model.RunConfigurationTimestampModel
import com.jetbrains.rd.platform.toProjectOrNull
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider

internal class RunConfigurationTimestampProvider : BackendActionTimestampProvider {
  override fun createSet(dataContext: DataContext): ActionTimestampSet {
    val settings = RUN_CONFIGURATION_KEY.getData(dataContext) ?: return ActionTimestampSet.EMPTY
    // The project comes from the configuration itself, so this path needs no project data in the
    // context.
    val project = settings.configuration.project
    val uniqueId = settings.uniqueID

    return ActionTimestampSet(RunConfigurationTimestamp(project, uniqueId))
  }

  override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
    // Only the first run configuration model is used, and any later ones are ignored. Without it
    // the set is empty even if a project model is present.
    val model = setModel.models.firstOrNull { it is RunConfigurationTimestampModel } as? RunConfigurationTimestampModel ?: return ActionTimestampSet.EMPTY
    val projectModel = setModel.models.firstOrNull { it is ProjectTimestampModel } as? ProjectTimestampModel ?: return ActionTimestampSet.EMPTY

    // A null project id and an id that toProjectOrNull cannot map to a project both give the empty
    // set.
    val projectId = projectModel.projectId ?: return ActionTimestampSet.EMPTY
    val project = projectId.toProjectOrNull() ?: return ActionTimestampSet.EMPTY

    return ActionTimestampSet(RunConfigurationTimestamp(project, model.settingsUniqueId))
  }
}
