// Stand-in for the protocol library's IDE integration: the remote API that resets the host's settings to their defaults.
package com.jetbrains.rd.platform.codeWithMe.settings.defaults

import fleet.rpc.RemoteApiDescriptor

interface DefaultSettingsApi {
  /** Where the current settings will be backed up before the reset. */
  suspend fun getNextBackupPath(): String

  suspend fun initiateRestoringDefaultSettingsAndRestart()

  companion object {
    val _generated_RemoteApiDescriptor: RemoteApiDescriptor<DefaultSettingsApi> = RemoteApiDescriptor(DefaultSettingsApi::class)
  }
}
