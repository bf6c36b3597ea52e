/*
 * Registers FileBasedSettingsSyncApiImpl as the backend handler for FileBasedSettingsSyncApi.
 */
package com.jetbrains.rdserver.settings.fileBasedSync

import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi

internal class FileBasedSettingsSyncApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    // A null generated descriptor makes checkNotNull throw IllegalStateException with the message
    // below.
    remoteApi(checkNotNull(FileBasedSettingsSyncApi._generated_RemoteApiDescriptor) {
      "Couldn't get remoteApiDescriptor for ${FileBasedSettingsSyncApi::class}, enable RPC plugin"
    }) {
      // Constructing the implementation fetches the shared sync service instance.
      FileBasedSettingsSyncApiImpl()
    }
  }
}
