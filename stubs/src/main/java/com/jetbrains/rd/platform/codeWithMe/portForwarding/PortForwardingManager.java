// Stand-in for the protocol library's IDE integration: what every port forwarding manager answers.
package com.jetbrains.rd.platform.codeWithMe.portForwarding;

import java.util.List;

public interface PortForwardingManager {
  boolean isPortForwardingEnabled();

  /** False when the port was not forwarded here. */
  boolean removePort(ForwardedPort port);

  List<ForwardedPort> getPorts();

  List<ForwardedPort> getPorts(String label);

  List<ForwardedPort> getPorts(int hostPortNumber);
}
