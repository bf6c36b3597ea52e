// Stand-in for the protocol library's IDE integration: finding a free port.
package com.jetbrains.rd.platform.codeWithMe.util

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

object NetUtil {
  /** The first port from [startPort] up that can be bound on [address]. */
  fun findFirstAvailablePort(address: InetAddress, startPort: Int): Int {
    for (port in startPort..65535) {
      try {
        ServerSocket().use {
          it.reuseAddress = true
          it.bind(InetSocketAddress(address, port))
        }
        return port
      }
      catch (_: IOException) {
      }
    }
    throw IOException("No free port on $address from $startPort")
  }
}
