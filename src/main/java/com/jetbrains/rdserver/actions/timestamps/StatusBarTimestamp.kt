/*
 * Gives actions a status bar for a client project session. The model stores an optional file
 * editor id. Each read of data builds a new BackendMockStatusBar from the session's project and
 * the editor found for that id.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.wm.StatusBar
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.StatusBarTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost

internal class StatusBarTimestamp(private val session: ClientProjectSession, fileEditorId: RdFileEditorId?)
  : ActionTimestamp<StatusBarTimestampModel>(NAME, StatusBarTimestampModel(fileEditorId)) {
  companion object {
    val NAME = ActionTimestampKey<StatusBarTimestamp, StatusBarTimestampModel>(PlatformDataKeys.STATUS_BAR.name)
  }

  /**
   * This never returns null, and every read makes a new instance. The editor passed in is null
   * when the model holds no file editor id.
   */
  override val data: StatusBar? get() {
    val fileEditor = model.fileEditorId?.let {
      BackendFileEditorHost.getInstance(session).getEditor(it)
    }

    return BackendMockStatusBar(session.project, fileEditor)
  }
}
