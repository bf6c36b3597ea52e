/*
 * Backend connection settings object that delegates the shared definition to
 * ConnectionConfiguration and adds three duration registry entries. These are a relay transport
 * delay (default 1), a TURN transport delay (default 2) and a termination acknowledgement timeout
 * (default 4), and their registry keys are named in seconds. The setters write per-entry
 * overrides. allowOverrideValues and resetOverrideValues walk the combined entry list, and
 * getTransportDelay maps a transport type to its configured artificial delay.
 */
package com.jetbrains.rdserver.connection.config

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.config.ConnectionConfiguration
import com.intellij.platform.split.connection.impl.config.ConnectionConfigurationDefinition
import com.intellij.platform.split.connection.impl.config.ConnectionConfigurationDurationRegistryEntry
import com.intellij.platform.split.connection.impl.config.ConnectionConfigurationEntry
import com.jetbrains.rdserver.SplitBackendBundle
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

object BackendConnectionConfiguration : BackendConnectionConfigurationDefinition,
                                        ConnectionConfigurationDefinition by ConnectionConfiguration {
  override val relayServerTransportDelay: ConnectionConfigurationDurationRegistryEntry = ConnectionConfigurationDurationRegistryEntry(
    SplitBackendBundle.message("connection.configuration.entry.transport.delay.relay.name"),
    SplitBackendBundle.message("connection.configuration.entry.transport.delay.relay.description"),
    "rdct.connection.transport.delay.relay.seconds",
    1
  )

  override val turnServerTransportDelay: ConnectionConfigurationDurationRegistryEntry = ConnectionConfigurationDurationRegistryEntry(
    SplitBackendBundle.message("connection.configuration.entry.transport.delay.turn.name"),
    SplitBackendBundle.message("connection.configuration.entry.transport.delay.turn.description"),
    "rdct.connection.transport.delay.turn.seconds",
    2
  )

  override val serverTerminationAckTimeout: ConnectionConfigurationDurationRegistryEntry = ConnectionConfigurationDurationRegistryEntry(
    SplitBackendBundle.message("connection.configuration.entry.remoteDev.termination.ack.timeout.name"),
    SplitBackendBundle.message("connection.configuration.entry.remoteDev.termination.ack.timeout.description"),
    "rdct.connection.transport.timeout.termination.ack.seconds",
    4
  )

  /**
   * Inherited entries are combined with the backend ones so the bulk override toggles and resets
   * reach both sets. A new entry left out of this array is skipped by them.
   */
  override val allConfigurations: Array<ConnectionConfigurationEntry<*>> = ConnectionConfiguration.allConfigurations +
                                                                  arrayOf(
                                                                    relayServerTransportDelay,
                                                                    turnServerTransportDelay,
                                                                    serverTerminationAckTimeout
                                                                  )

  /**
   * Direct TCP and peer-to-peer QUIC map to null, meaning no synthetic delay; only the two relay
   * transports have a delay entry.
   */
  private val syntheticTransportDelays = mapOf(
    TransportType.DirectTcp to null,
    TransportType.Peer2PeerQuic to null,
    TransportType.WsRelay to relayServerTransportDelay,
    TransportType.TurnRelayQuic to turnServerTransportDelay
  )

  @ApiStatus.Internal
  override fun setRelayServerTransportDelay(duration: Duration) = relayServerTransportDelay.overrideValue(duration)

  @ApiStatus.Internal
  override fun setTurnServerTransportDelay(duration: Duration) = turnServerTransportDelay.overrideValue(duration)

  /**
   * Written with a block body returning Unit, and unlike the two setters above it has no
   * internal-API annotation.
   */
  override fun setServerTerminationAckTimeout(duration: Duration) {
    serverTerminationAckTimeout.overrideValue(duration)
  }

  @ApiStatus.Internal
  override fun allowOverrideValues(allowOverride: Boolean) {
    // Sets the same override permission on every entry, inherited and backend alike.
    allConfigurations.forEach {
      it.allowOverrideValue(allowOverride)
    }
  }

  @ApiStatus.Internal
  override fun resetOverrideValues() {
    allConfigurations.forEach {
      // Passes a null override to every entry in allConfigurations.
      it.overrideValue(null)
    }
  }

  fun getTransportDelay(transportType: TransportType): Duration? {
    // The null default covers transport types missing from the map. For example, WsRelay yields
    // the relay entry's current value (1 unless overridden), while DirectTcp hits a null entry and
    // returns null.
    return syntheticTransportDelays.getOrDefault(transportType, null)?.value
  }
}
