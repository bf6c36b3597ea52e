/*
 * Exposes the backend file-based settings sync service as a remote API. Each method forwards to
 * one BackendFileBasedSettingsSyncService instance. File contents are wrapped in Blob on the way
 * out and unwrapped to bytes on the way in. The calls cover an initial sync (file hashes, reads, a
 * completion flag) as well as later changes through an event flow, writes, deletes and backups.
 */
package com.jetbrains.rdserver.settings.fileBasedSync

import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileBlob
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileEvent
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileHash
import fleet.rpc.core.Blob
import kotlinx.coroutines.flow.Flow

internal class FileBasedSettingsSyncApiImpl : FileBasedSettingsSyncApi {
  /**
   * Taken once at construction, so every call on this instance uses the same service.
   */
  private val fileBasedSettingsSyncService: BackendFileBasedSettingsSyncService = BackendFileBasedSettingsSyncService.instance

  override suspend fun onInitialSyncCompleted() {
    fileBasedSettingsSyncService.onInitialSyncCompleted()
  }

  override suspend fun hasInitialSyncCompletedBefore(): Boolean {
    return fileBasedSettingsSyncService.hasInitialSyncCompletedBefore()
  }

  override suspend fun getOptionsDirectoryPath(): String {
    return fileBasedSettingsSyncService.getOptionsDirectoryPath()
  }

  override suspend fun getSettingsFileListForInitialSync(): List<SettingsFileHash> {
    return fileBasedSettingsSyncService.getSettingsFileListForInitialSync()
  }

  /**
   * Returns the service's flow itself; collecting it and any buffering are left to the caller.
   */
  override suspend fun getSettingsFileEvents(): Flow<SettingsFileEvent> {
    return fileBasedSettingsSyncService.settingsFileEvents
  }

  override suspend fun readSettingsFile(file: String): Blob {
    return Blob(fileBasedSettingsSyncService.readSettingsFile(file))
  }

  /**
   * Files are read one after another in list order, and the result keeps that order; an exception
   * from any single read ends the whole call.
   */
  override suspend fun readSettingsFiles(files: List<String>): List<Blob> {
    return files.map { Blob(fileBasedSettingsSyncService.readSettingsFile(it)) }
  }

  override suspend fun writeSettingsFile(file: String, blob: Blob) {
    fileBasedSettingsSyncService.writeSettingsFile(file, blob.bytes)
  }

  override suspend fun deleteSettingsFile(file: String) {
    fileBasedSettingsSyncService.deleteSettingsFile(file)
  }

  override suspend fun updateSettingsFiles(settingsFileBlobs: List<SettingsFileBlob>) {
    // Example: blobs for a.xml with 10 bytes and b.xml with 0 bytes write a.xml and delete b.xml.
    // Entries are handled in list order.
    settingsFileBlobs.forEach {
      // an empty blob means the file was removed
      if (it.blob.bytes.isNotEmpty()) {
        fileBasedSettingsSyncService.writeSettingsFile(it.file, it.blob.bytes)
      }
      else {
        fileBasedSettingsSyncService.deleteSettingsFile(it.file)
      }
    }
  }

  override suspend fun createSettingsBackup(): String {
    // The !! turns a null backup path from the service into a NullPointerException for the caller.
    return fileBasedSettingsSyncService.createSettingsBackup()!!
  }
}
