/*
 * Serves the remote API for restoring default settings: it reports the path of the next config
 * backup, and it starts a restore followed by an exit of the application.
 */
package com.jetbrains.rdserver.settings.defaults

import com.intellij.configurationStore.defaults.DefaultSettingsHelper
import com.intellij.openapi.application.ConfigBackup
import com.intellij.openapi.application.PathManager
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.settings.defaults.DefaultSettingsApi

internal class DefaultSettingsApiImpl : DefaultSettingsApi {
  override suspend fun getNextBackupPath(): String =
    ConfigBackup.getNextBackupPath(PathManager.getConfigDir()).toString()

  override suspend fun initiateRestoringDefaultSettingsAndRestart() {
    DefaultSettingsHelper.initiateRestoringDefaultSettings()
    // The exit is queued with invokeLater, so it runs later on the event queue, after the restore
    // has been initiated.
    application.invokeLater { application.exit(true, true, true) }
  }
}
