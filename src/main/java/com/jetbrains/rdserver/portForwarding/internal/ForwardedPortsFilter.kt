/*
 * Selects forwarded ports from a list by direction and by port number, using extension functions
 * on List<ForwardedPort>. A port counts as direct when its configuration is global or per-client
 * direct, and as reversed when it is per-client reversed; an exposed port is neither. The public
 * selectors switch on PortDirectionType to reach the private number filters. The backend and
 * frontend helpers join one direct filter and one reversed filter.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

internal object ForwardedPortsFilter {
  private val logger = Logger.getInstance(ForwardedPortsFilter::class.java)

  /**
   * The when over the enum has no else branch. Adding a new PortDirectionType value will therefore
   * stop this compiling until the new value is handled.
   */
  fun List<ForwardedPort>.filterPortsByDirection(direction: PortDirectionType): List<ForwardedPort> {
    return when (direction) {
      PortDirectionType.DIRECT -> filterDirectForwardedPorts()
      PortDirectionType.REVERSED -> filterReverseForwardedPorts()
    }
  }

  @JvmName("directForwardedPortsOf") fun filterDirectForwardedPorts(ports: List<ForwardedPort>) = ports.filterDirectForwardedPorts()
  @JvmName("portsByDirectionOf") fun filterPortsByDirection(ports: List<ForwardedPort>, direction: PortDirectionType) = ports.filterPortsByDirection(direction)

  /**
   * Keeps the list's order. An empty list gives an empty result.
   */
  fun List<ForwardedPort>.filterDirectForwardedPorts(): List<ForwardedPort> {
    return this.filter {
      it.configuration.isGlobalForwardedPort || it.configuration.isPerClientDirectForwardedPort
    }
  }

  fun List<ForwardedPort>.filterReverseForwardedPorts(): List<ForwardedPort> {
    return this.filter {
      it.configuration.isPerClientReversedForwardedPort
    }
  }

  /**
   * Only ports of the requested direction are returned, so direct and reversed ports with the same
   * number never appear together in one result.
   */
  fun List<ForwardedPort>.filterForwardedPortsByTargetPortNumber(portDirectionType: PortDirectionType, targetPortNumber: Int): List<ForwardedPort> {
    return when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByTargetPortNumber(targetPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByTargetPortNumber(targetPortNumber)
    }
  }

  fun List<ForwardedPort>.filterForwardedPortsByCounterpartPortNumber(portDirectionType: PortDirectionType, counterpartPortNumber: Int): List<ForwardedPort> {
    return when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByCounterpartPortNumber(counterpartPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByCounterpartPortNumber(counterpartPortNumber)
    }
  }

  /**
   * Joins direct ports matched by target with reversed ports matched by counterpart, with the
   * direct ones first. ForwardedPortValidator treats any non-empty result as the number already
   * being taken on the backend.
   */
  fun List<ForwardedPort>.filterBackendForwardedPorts(portNumber: Int): List<ForwardedPort> {
    return filterDirectPortsByTargetPortNumber(portNumber) + filterReversePortsByCounterpartPortNumber(portNumber)
  }

  /**
   * The mirror of filterBackendForwardedPorts: direct ports matched by counterpart, plus reversed
   * ports matched by target.
   */
  fun List<ForwardedPort>.filterFrontendForwardedPorts(portNumber: Int): List<ForwardedPort> {
    return filterDirectPortsByCounterpartPortNumber(portNumber) + filterReversePortsByTargetPortNumber(portNumber)
  }

  /**
   * Both disjuncts use the same number test, so this is filterDirectForwardedPorts narrowed to
   * targetPortNumber.
   */
  private fun List<ForwardedPort>.filterDirectPortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    return this.filter {
      (it.configuration.isGlobalForwardedPort && it.targetPortNumber == targetPortNumber)
      || (it.configuration.isPerClientDirectForwardedPort && it.targetPortNumber == targetPortNumber)
    }
  }

  private fun List<ForwardedPort>.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    return this.filter {
      (it.configuration.isGlobalForwardedPort && it.counterpartPortNumber == counterpartPortNumber)
      || (it.configuration.isPerClientDirectForwardedPort && it.counterpartPortNumber == counterpartPortNumber)
    }
  }

  /**
   * Reversed ports come only from per-client reversed configurations. No global reversed kind is
   * tested here.
   */
  private fun List<ForwardedPort>.filterReversePortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    return this.filter { it.configuration.isPerClientReversedForwardedPort && it.targetPortNumber == targetPortNumber }
  }

  private fun List<ForwardedPort>.filterReversePortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    return this.filter {
      it.configuration.isPerClientReversedForwardedPort && it.counterpartPortNumber == counterpartPortNumber
    }
  }
}
