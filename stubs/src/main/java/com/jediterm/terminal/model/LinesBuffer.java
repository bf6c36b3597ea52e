// Stand-in for the terminal widget library: a list of terminal lines (the screen or the scrolled-off history).
package com.jediterm.terminal.model;

import java.util.ArrayList;
import java.util.List;

public final class LinesBuffer {
  private final List<TerminalLine> lines = new ArrayList<>();

  public int getLineCount() { return lines.size(); }

  public TerminalLine getLine(int index) { return lines.get(index); }

  void addLine(TerminalLine line) { lines.add(line); }

  TerminalLine removeFirst() { return lines.remove(0); }
}
