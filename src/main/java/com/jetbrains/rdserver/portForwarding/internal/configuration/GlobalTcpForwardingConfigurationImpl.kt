package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType

/**
 * A host port forwarded to every client; each client's manager gives it a per-client configuration of its own.
 */
internal class GlobalTcpForwardingConfigurationImpl(override val type: PortType) : PortConfiguration.GlobalTcpForwarding
