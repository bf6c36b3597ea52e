/*
 * Registers the backend's remote RPC APIs, pairing the host-info and split-component descriptors
 * with factories that build their backend implementations.
 */
package com.jetbrains.rdserver.ide

import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.jetbrains.rd.platform.codeWithMe.rpc.HostIdeInfoApi
import com.jetbrains.rd.platform.codeWithMe.rpc.SplitComponentApi
import fleet.rpc.remoteApiDescriptor

class BackendRdServerApisProvider : RemoteApiProvider {
    /**
     * Each lambda is a factory, so a new implementation instance is created only when the RPC
     * layer asks for one.
     */
    override fun RemoteApiProvider.Sink.remoteApis() {
        remoteApi(remoteApiDescriptor<HostIdeInfoApi>()) { BackendHostIdeInfoApi() }
        remoteApi(remoteApiDescriptor<SplitComponentApi>()) { BackendSplitComponentApi() }
    }
}
