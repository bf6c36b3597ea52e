// Stand-in for the protocol library's IDE integration: remote APIs the host offers about itself.
package com.jetbrains.rd.platform.codeWithMe.rpc

interface HostIdeInfoApi {
  suspend fun getHostProductCode(): String
}
