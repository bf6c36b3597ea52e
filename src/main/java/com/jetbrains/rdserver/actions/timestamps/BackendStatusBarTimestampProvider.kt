/*
 * Builds the status-bar timestamp set for an action in two ways: from a live backend DataContext,
 * or from a model set sent over the protocol. Both paths produce one StatusBarTimestamp that pairs
 * a project session with an optional file editor id. Each path returns ActionTimestampSet.EMPTY
 * when a required piece is missing.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.ide.model.StatusBarTimestampModel
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost

/**
 * [com.jetbrains.rd.ide.model.StatusBarTimestampModel] provider.
 */
class BackendStatusBarTimestampProvider : BackendActionTimestampProvider {
    /**
     * Needs both a project session and a status bar in the context; if either is missing, the
     * result is EMPTY.
     */
    override fun createSet(dataContext: DataContext): ActionTimestampSet {
        val projectSession = dataContext.getData(BackendDataKeys.PROJECT_SESSION)
                           ?: return ActionTimestampSet.EMPTY
        val statusBar = dataContext.getData(PlatformDataKeys.STATUS_BAR)
                        ?: return ActionTimestampSet.EMPTY
        // With no current editor, editorId stays null and the timestamp is still created, carrying
        // a null id.
        val editor = statusBar.currentEditor.value
        val editorId = editor?.let {
            with(BackendFileEditorHost) { it.fileEditorId }
        }
        return ActionTimestampSet(StatusBarTimestamp(projectSession, editorId))
    }

    /**
     * Both a StatusBarTimestampModel and a ProjectTimestampModel must be in the same set, or the
     * result is EMPTY.
     */
    override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
        val statusBarModel = setModel.models.find { it is StatusBarTimestampModel }
                            as? StatusBarTimestampModel
                   ?: return ActionTimestampSet.EMPTY

        // The projectId is resolved through the application's current client session. A missing
        // project model or a null session lookup sends control to the EMPTY return.
        val session = setModel.models.find { it is ProjectTimestampModel }.let {
            val projectId = (it as? ProjectTimestampModel)?.projectId
                            ?: return@let null

            ClientSessionsUtil.getCurrentSession(getApplication()).getProjectSession(projectId)
        } ?: return ActionTimestampSet.EMPTY

        return ActionTimestampSet(StatusBarTimestamp(session, statusBarModel.fileEditorId))
    }
}
