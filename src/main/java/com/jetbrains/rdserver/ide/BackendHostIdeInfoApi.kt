/*
 * Answers the remote host-info RPC with the product code from the running IDE's build number.
 */
package com.jetbrains.rdserver.ide

import com.intellij.openapi.application.ApplicationInfo
import com.jetbrains.rd.platform.codeWithMe.rpc.HostIdeInfoApi

class BackendHostIdeInfoApi : HostIdeInfoApi {
    override suspend fun getHostProductCode(): String {
        return ApplicationInfo.getInstance().build.productCode
    }
}
