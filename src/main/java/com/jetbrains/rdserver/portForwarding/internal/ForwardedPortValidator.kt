/*
 * Checks whether a forwarded port can be added next to an existing list of ports. It returns null
 * when the port passes, or a PortForwardingResult for the first check that fails. validatePort
 * picks a branch from the port's configuration: global and per-client direct ports go to
 * validateDirectPort, per-client reversed ports go to validateReversePort, and exposed ports get
 * only the range check. The direct and reverse branches run the same three checks in the same
 * order (range, an existing forward on the same side, then a cycle) and use ForwardedPortsFilter
 * to pick the matching ports from the list.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterBackendForwardedPorts
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterFrontendForwardedPorts

internal object ForwardedPortValidator {
  private val logger = Logger.getInstance(ForwardedPortValidator::class.java)

  /**
   * The branches are tested in order, so a configuration that matches more than one predicate
   * takes the first. A configuration that matches none makes error() throw IllegalStateException
   * instead of returning a result. The ports list is only read, never changed.
   */
  fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort): PortForwardingResult? {
    val portConfiguration = port.configuration
    val result = when {
      portConfiguration.isGlobalForwardedPort || portConfiguration.isPerClientDirectForwardedPort -> {
        validateDirectPort(ports, port)
      }

      portConfiguration.isPerClientReversedForwardedPort -> {
        validateReversePort(ports, port)
      }

      portConfiguration.isExposedPort -> {
        validateExposedPort(port)
      }

      else -> {
        error("Unable to validate forwarded port. Unexpected port type: ${portConfiguration::class.simpleName}")
      }
    }

    // The guard skips building the message string when debug logging is off. A null (passing)
    // result appears in the log as "null".
    if (logger.isDebugEnabled) {
      logger.debug("Forwarded port validation has finished with result: $result")
    }

    return result
  }

  /**
   * Callers can check a bare number here without a ForwardedPort. Null means the number is inside
   * PortForwardingConfiguration.validPortsRange. Otherwise the result carries both the number and
   * that range.
   */
  fun validatePortInRange(portNumber: Int): PortForwardingResult? {
    val validPortsRange = PortForwardingConfiguration.validPortsRange
    return if (portNumber in validPortsRange) {
      null
    } else {
      PortForwardingResult.PortOutOfValidRange(
        portNumber = portNumber,
        validPortsRange = PortForwardingConfiguration.validPortsRange
      )
    }
  }

  /**
   * Runs the checks in order and returns the first failure: out of range, then any port already
   * holding this number on the backend side, then a backend cycle. Null means the port may be
   * added.
   */
  private fun validateDirectPort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    // This is reached from validatePort's first branch. If it is called with any other
    // configuration, require throws IllegalArgumentException.
    require(
      forwardedPort.configuration.isGlobalForwardedPort || forwardedPort.configuration.isPerClientDirectForwardedPort)
    {
      "Direct forwarding validation error. Unexpected port configuration type: ${forwardedPort.configuration.javaClass.simpleName}"
    }

    val portNumber = forwardedPort.targetPortNumber

    validatePortInRange(portNumber)?.let {
      return it
    }

    // Both directions count here. For example, a reversed port whose counterpart is 8080 blocks a
    // new direct port that targets 8080.
    val directPorts = ports.filterBackendForwardedPorts(portNumber)
    if (directPorts.isNotEmpty()) {
      return PortForwardingResult.PortAlreadyForwarded(portNumber)
    }

    if (isBackendCyclicForwarding(ports, portNumber)) {
      return PortForwardingResult.CyclicForwardingError(portNumber)
    }

    return null
  }

  /**
   * Mirrors validateDirectPort on the frontend side. A clash is a direct port whose counterpart is
   * this number, or a reversed port that targets it; the frontend cycle check comes after.
   */
  private fun validateReversePort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    require(forwardedPort.configuration.isPerClientReversedForwardedPort) {
      "Reverse forwarding validation error. Unexpected port configuration type: ${forwardedPort.configuration.javaClass.simpleName}"
    }

    val portNumber = forwardedPort.targetPortNumber

    validatePortInRange(portNumber)?.let {
      return it
    }

    val reversePorts = ports.filterFrontendForwardedPorts(portNumber)
    if (reversePorts.isNotEmpty()) {
      return PortForwardingResult.PortAlreadyForwarded(portNumber)
    }

    if (isFrontendCyclicForwarding(ports, portNumber)) {
      return PortForwardingResult.CyclicForwardingError(portNumber)
    }

    return null
  }

  /**
   * Exposed ports are only range-checked. No duplicate or cycle check applies to them.
   */
  private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
    require(forwardedPort.configuration.isExposedPort) {
      "Exposed port validation error. Unexpected port configuration type: ${forwardedPort.configuration::class.simpleName}"
    }
    return validatePortInRange(forwardedPort.targetPortNumber)
  }

  private fun isCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    return isBackendCyclicForwarding(ports, portNumber) || isFrontendCyclicForwarding(ports, portNumber)
  }

  /**
   * Returns early if either filter is empty, so the pair scan runs only when a direct port targets
   * portNumber and a reversed port has it as counterpart. A matching pair must also agree on both
   * target and counterpart, so a cycle needs a direct port and a reversed port that both use
   * portNumber for target and counterpart. For example, direct 8080/8080 plus reversed 8080/8080
   * is cyclic, but direct target 8080, counterpart 9090 plus reversed target 7070, counterpart
   * 8080 is not.
   */
  private fun isBackendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    val directPorts = ports
      .filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, portNumber)

    if (directPorts.isEmpty()) {
      return false
    }

    val reversePorts = ports
      .filterForwardedPortsByCounterpartPortNumber(PortDirectionType.REVERSED, portNumber)
    if (reversePorts.isEmpty()) {
      return false
    }

    return directPorts.any { directPort ->
      reversePorts.any { reversePort ->
        isPortsCauseCyclicForwarding(directPort, reversePort)
      }
    }
  }

  /**
   * Same test with the roles swapped: direct ports are chosen by counterpart and reversed ports by
   * target. The nested any() compares every direct match with every reversed match.
   */
  private fun isFrontendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    val directPorts = ports
      .filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, portNumber)

    if (directPorts.isEmpty()) {
      return false
    }

    val reversePorts = ports
      .filterForwardedPortsByTargetPortNumber(PortDirectionType.REVERSED, portNumber)

    if (reversePorts.isEmpty()) {
      return false
    }

    return directPorts.any { directPort ->
      reversePorts.any { reversePort ->
        isPortsCauseCyclicForwarding(directPort, reversePort)
      }
    }
  }

  /**
   * Compares only the two numbers. Each port's direction is not checked here; the callers pass one
   * direct port and one reversed port.
   */
  private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {
    return directPort.targetPortNumber == reversePort.targetPortNumber
           && directPort.counterpartPortNumber == reversePort.counterpartPortNumber
  }
}
