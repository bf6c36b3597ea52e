// Stand-in for the split-connection library: connection timeouts, read from the registry and open to overrides.
package com.intellij.platform.split.connection.impl.config

import com.intellij.openapi.util.registry.Registry
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

abstract class ConnectionConfigurationEntry<T : Any>(
  val name: String,
  val description: String,
  val registryKey: String,
) {
  @Volatile
  private var override: T? = null

  @Volatile
  private var overrideAllowed = true

  protected abstract fun registryValue(): T

  /** The override while one is set and allowed, else the registry value. */
  val value: T
    get() = override?.takeIf { overrideAllowed } ?: registryValue()

  fun overrideValue(newValue: T?) {
    override = newValue
  }

  fun allowOverrideValue(allow: Boolean) {
    overrideAllowed = allow
  }
}

class ConnectionConfigurationDurationRegistryEntry(
  name: String,
  description: String,
  registryKey: String,
  private val defaultSeconds: Int,
) : ConnectionConfigurationEntry<Duration>(name, description, registryKey) {
  override fun registryValue(): Duration = Registry.intValue(registryKey, defaultSeconds).seconds
}

interface ConnectionConfigurationDefinition {
  val allConfigurations: Array<ConnectionConfigurationEntry<*>>
  val transportReadyTimeout: ConnectionConfigurationDurationRegistryEntry

  fun getWireLifetimeTimeout(isRemoteDevHost: Boolean): ConnectionConfigurationDurationRegistryEntry

  fun getTransportReceiveSystemFrameTimeout(): ConnectionConfigurationDurationRegistryEntry

  fun allowOverrideValues(allowOverride: Boolean)

  fun resetOverrideValues()
}

object ConnectionConfiguration : ConnectionConfigurationDefinition {
  override val transportReadyTimeout = ConnectionConfigurationDurationRegistryEntry(
    "Transport ready timeout", "Time for a new transport to finish its handshake", "rdct.connection.transport.ready.timeout.seconds", 30)

  private val wireLifetimeTimeout = ConnectionConfigurationDurationRegistryEntry(
    "Wire retention", "Time a disconnected wire is kept for the client to come back", "rdct.connection.wire.lifetime.timeout.seconds", 60)

  private val hostWireLifetimeTimeout = ConnectionConfigurationDurationRegistryEntry(
    "Wire retention on a remote host", "Time a disconnected wire is kept on a remote development host",
    "rdct.connection.wire.lifetime.timeout.host.seconds", 180)

  private val transportReceiveSystemFrameTimeout = ConnectionConfigurationDurationRegistryEntry(
    "System frame timeout", "Time to wait for a system frame on a new transport", "rdct.connection.transport.system.frame.timeout.seconds", 10)

  override val allConfigurations: Array<ConnectionConfigurationEntry<*>> =
    arrayOf(transportReadyTimeout, wireLifetimeTimeout, hostWireLifetimeTimeout, transportReceiveSystemFrameTimeout)

  override fun getWireLifetimeTimeout(isRemoteDevHost: Boolean) = if (isRemoteDevHost) hostWireLifetimeTimeout else wireLifetimeTimeout

  override fun getTransportReceiveSystemFrameTimeout() = transportReceiveSystemFrameTimeout

  override fun allowOverrideValues(allowOverride: Boolean) = allConfigurations.forEach { it.allowOverrideValue(allowOverride) }

  override fun resetOverrideValues() = allConfigurations.forEach { it.overrideValue(null) }
}
