// Stand-in for the terminal widget library: where the terminal sends what the user types.
package com.jediterm.terminal;

import java.io.IOException;

@FunctionalInterface
public interface TtyConnector {
  void write(byte[] bytes) throws IOException;
}
