package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.platform.toProjectOrNull
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider
import java.awt.Point

/** The id of a Be control the action was invoked on, with the point in it, if any. */
val BE_CONTEXT_ID_KEY: DataKey<Pair<Int, Point?>> = DataKey.create("be.context.id")

/** The id of the tool window the action was invoked in. */
val TOOLWINDOW_CONTEXT_ID_KEY: DataKey<String> = DataKey.create("toolwindow.context.id")

/** The project the action was invoked in; its data is the open project with that id, if any. */
class ProjectTimestamp(val projectId: RdProjectId?) : ActionTimestamp<ProjectTimestampModel>(NAME, ProjectTimestampModel(projectId)) {
  // Null when no id was sent or no open project has that id.
  override val data: Project? get() = projectId?.toProjectOrNull()

  companion object {
    val NAME = ActionTimestampKey<ProjectTimestamp, ProjectTimestampModel>(CommonDataKeys.PROJECT.name)
  }
}

/**
 * Carries the project between host data contexts and the models the client sends.
 */
internal class BackendProjectTimestampProvider : BackendActionTimestampProvider {
  override fun createSet(dataContext: DataContext): ActionTimestampSet {
    // No project in the context gives an empty set, not a timestamp with a null id.
    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return ActionTimestampSet.EMPTY
    return ActionTimestampSet(ProjectTimestamp(project.getRdProjectId()))
  }

  override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
    // Only the first project model counts. Its id may be null, and that still gives a timestamp.
    val model = setModel.models.filterIsInstance<ProjectTimestampModel>().firstOrNull() ?: return ActionTimestampSet.EMPTY
    return ActionTimestampSet(ProjectTimestamp(model.projectId))
  }
}
