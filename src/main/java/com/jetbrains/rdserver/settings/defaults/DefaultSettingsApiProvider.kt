/*
 * Registers DefaultSettingsApiImpl as the backend handler for DefaultSettingsApi.
 */
package com.jetbrains.rdserver.settings.defaults

import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.jetbrains.rd.platform.codeWithMe.settings.defaults.DefaultSettingsApi

internal class DefaultSettingsApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    // checkNotNull throws IllegalStateException with this message when the generated descriptor is
    // null, so registration stops there.
    remoteApi(checkNotNull(DefaultSettingsApi._generated_RemoteApiDescriptor) {
      "Couldn't get remoteApiDescriptor for ${DefaultSettingsApi::class}, enable RPC plugin"
    }) { DefaultSettingsApiImpl() }
  }
}
