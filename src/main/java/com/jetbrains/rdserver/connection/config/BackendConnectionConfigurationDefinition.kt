/*
 * Contract for backend connection settings. It extends the shared definition with relay and TURN
 * transport delay entries and a server termination acknowledgement timeout, and pairs each entry
 * with a setter that overrides its value.
 */
package com.jetbrains.rdserver.connection.config

import com.intellij.platform.split.connection.impl.config.ConnectionConfigurationDefinition
import com.intellij.platform.split.connection.impl.config.ConnectionConfigurationDurationRegistryEntry
import kotlin.time.Duration

interface BackendConnectionConfigurationDefinition : ConnectionConfigurationDefinition {
  val relayServerTransportDelay: ConnectionConfigurationDurationRegistryEntry

  val turnServerTransportDelay: ConnectionConfigurationDurationRegistryEntry

  val serverTerminationAckTimeout: ConnectionConfigurationDurationRegistryEntry

  fun setRelayServerTransportDelay(duration: Duration)

  fun setTurnServerTransportDelay(duration: Duration)

  fun setServerTerminationAckTimeout(duration: Duration)
}
