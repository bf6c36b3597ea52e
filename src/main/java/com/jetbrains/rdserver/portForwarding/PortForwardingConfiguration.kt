/*
 * Reads port forwarding switches from an OS-level config provider, the IDE Registry and one flag
 * pushed by the frontend. Getters reread their source on every access and log the result at debug
 * level. Direct-port persistence is on if either the current or deprecated registry key is set.
 * Reverse-port persistence needs both its registry key and the frontend flag, which stays false
 * until addPersistReverseForwardedPortFrontendConfigListener subscribes.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.remoteDev.OsRegistryConfigProvider
import com.jetbrains.codeWithMe.model.PortForwardingModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

object PortForwardingConfiguration {
  private val logger = thisLogger()

  /**
   * Written only by the model subscription and read by allowPersistingReversePorts.
   */
  private var _frontendAllowPersistReversePorts: Boolean = false

  private const val OS_REGISTRY_PROVIDER_CONFIG_NAME = "portForwarding"

  private const val PORT_FORWARDING_ENABLED_REGISTRY_KEY = "codeWithMe.portForwarding.enabled"

  private const val PORT_FORWARDING_STORE_DIRECT_ENABLED_KEY = "portForwarding.store.direct.enabled"
  private const val PORT_FORWARDING_STORE_REVERSE_ENABLED_KEY = "portForwarding.store.reverse.enabled"

  private const val PORT_FORWARDING_STORE_DIRECT_ENABLED_DEPRECATED_KEY = "portForwarding.storeState"

  val validPortsRange = 1..65535
  /**
   * JvmName avoids a JVM clash with the getter generated for validPortsRange, which has the same
   * signature.
   */
  @JvmName("validPortsRangeOf") fun getValidPortsRange(): IntRange = validPortsRange

  private val osRegistryConfigProvider = OsRegistryConfigProvider(OS_REGISTRY_PROVIDER_CONFIG_NAME)

  val portForwardingInRegistryProviderEnabled: Boolean
    get() {
      // A missing entry counts as enabled.
      val valueFromSystemRegistry = osRegistryConfigProvider["enabled"] ?: return true
      // Only the exact string "true" enables it: "TRUE" or "yes" parse to null and give false.
      return (valueFromSystemRegistry.value.toBooleanStrictOrNull() == true).also {
        logger.debug { "Is Port Forwarding enabled in OS registry config provider: $it" }
      }
    }

  val portForwardingRegistryEnabled: Boolean
    get() {
      return Registry.`is`(PORT_FORWARDING_ENABLED_REGISTRY_KEY).also {
        logger.debug { "Is Port Forwarding enabled in registry: $it" }
      }
    }

  @Deprecated("Schedule for removal in 2025.1. Please use allowPersistingDirectPorts property", ReplaceWith("com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration.getAllowPersistingDirectPorts"))
  val allowPersistingForwardedPorts: Boolean
    @Deprecated("Use allowPersistingDirectPorts property", ReplaceWith("com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration.getAllowPersistingDirectPorts"))
    @ApiStatus.ScheduledForRemoval
    get() {
      return Registry.`is`(PORT_FORWARDING_STORE_DIRECT_ENABLED_DEPRECATED_KEY).also {
        logger.debug { "Persisting Direct Ports enabled (old registry key: '$PORT_FORWARDING_STORE_DIRECT_ENABLED_DEPRECATED_KEY'): $it" }
      }
    }

  val allowPersistingDirectPorts: Boolean
    get() {
      // Thanks to short-circuiting, the deprecated key is read only when the new key is false; the
      // log shows the new key alone.
      return Registry.`is`(PORT_FORWARDING_STORE_DIRECT_ENABLED_KEY).also {
        logger.debug { "Persisting Direct Ports enabled: $it" }
      } || allowPersistingForwardedPorts
    }

  val allowPersistingReversePorts: Boolean
    get() {
      // When the registry key is false the frontend flag is not consulted; the log reflects only
      // the registry value.
      return Registry.`is`(PORT_FORWARDING_STORE_REVERSE_ENABLED_KEY).also {
        logger.debug { "Persisting Reverse Ports enabled: $it" }
      } && _frontendAllowPersistReversePorts
    }

  fun addPortForwardingEnabledRegistryChangeListener(coroutineScope: CoroutineScope, action: (RegistryValue) -> Unit) {
    val listener = object : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        logger.info("Port Forwarding registry value has been changed. Enabled: ${value.asBoolean()}")

        action(value)
      }
    }
    // The listener's registration is tied to coroutineScope; each change is logged before action
    // runs.
    Registry.get(PORT_FORWARDING_ENABLED_REGISTRY_KEY).addListener(listener, coroutineScope)
  }

  internal fun addPersistReverseForwardedPortFrontendConfigListener(lifetime: Lifetime, model: PortForwardingModel) {
    // Each value the frontend sends overwrites the flag for as long as lifetime is alive.
    model.allowPersistReversePorts.advise(lifetime) { _frontendAllowPersistReversePorts = it }
  }
}
