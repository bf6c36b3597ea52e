/*
 * Forwards settings-store write and delete notifications to the backend file-based sync service,
 * passing the file spec, the content and the roaming type through unchanged.
 */
package com.jetbrains.rdserver.settings.fileBasedSync

import com.intellij.configurationStore.OperationListener
import com.intellij.openapi.components.RoamingType

internal class FileBasedSettingsSyncOperationListener : OperationListener {
  /**
   * Fetched once per listener instance and used by both callbacks.
   */
  private val fileBasedSettingsSyncService: BackendFileBasedSettingsSyncService = BackendFileBasedSettingsSyncService.instance

  override fun onWrite(fileSpec: String, content: ByteArray, roamingType: RoamingType) {
    fileBasedSettingsSyncService.onSettingsFileWritten(fileSpec, content, roamingType)
  }

  override fun onDelete(fileSpec: String, roamingType: RoamingType) {
    fileBasedSettingsSyncService.onSettingsFileDeleted(fileSpec, roamingType)
  }
}
