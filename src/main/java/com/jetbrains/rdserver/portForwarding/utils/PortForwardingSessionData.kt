/*
 * Holds a port forwarding session together with a process ports watcher as one value.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.portsWatcher.ProcessPortsWatcher
import com.jetbrains.codeWithMe.model.SessionPortForwarding

data class PortForwardingSessionData(val session: SessionPortForwarding, val watcher: ProcessPortsWatcher)
