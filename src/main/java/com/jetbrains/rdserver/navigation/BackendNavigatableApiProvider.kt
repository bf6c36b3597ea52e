/*
 * Registers NavigatableApi as a remote API whose implementation is a BackendNavigatableApi created
 * by the lambda.
 */
package com.jetbrains.rdserver.navigation

import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.jetbrains.rd.platform.codeWithMe.navigation.NavigatableApi
import fleet.rpc.remoteApiDescriptor

class BackendNavigatableApiProvider : RemoteApiProvider {
    override fun RemoteApiProvider.Sink.remoteApis() {
        remoteApi(remoteApiDescriptor<NavigatableApi>()) {
            BackendNavigatableApi()
        }
    }
}
