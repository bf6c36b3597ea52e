// Stand-in for the terminal widget library: a terminal component: its text, its cursor, and where typed input goes.
package com.jediterm.terminal.ui;

import com.jediterm.terminal.Terminal;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.TerminalTextBuffer;
import java.awt.BorderLayout;
import javax.swing.JPanel;

public class JediTermWidget extends JPanel {
  private final TerminalTextBuffer textBuffer;
  private final Terminal terminal;
  private volatile TtyConnector ttyConnector;

  public JediTermWidget(int columns, int lines) {
    super(new BorderLayout());
    textBuffer = new TerminalTextBuffer(columns, lines);
    terminal = new Terminal(textBuffer);
  }

  public TerminalTextBuffer getTerminalTextBuffer() { return textBuffer; }

  public Terminal getTerminal() { return terminal; }

  /** Null until a connector is set. */
  public TtyConnector getTtyConnector() { return ttyConnector; }

  public void setTtyConnector(TtyConnector ttyConnector) { this.ttyConnector = ttyConnector; }
}
