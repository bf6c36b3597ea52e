/*
 * Terminates a transport and logs the attempt. Any exception from termination is logged as an
 * error with the transport name and is not rethrown to the caller.
 */
package com.jetbrains.rdserver.startup

import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo

internal fun terminateTransport(transportInfo: TransportInfo) {
  try {
    RdServerConnectionManager.LOG.info("Explicitly close transport: ${transportInfo.name}")
    transportInfo.transport.terminateTransport()
  }
  catch (t: Throwable) {
    RdServerConnectionManager.LOG.error("Exception on terminating transport: ${transportInfo.name}", t)
  }
}
