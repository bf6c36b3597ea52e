// Stand-in for the terminal widget library: writes characters into a terminal's text at the cursor (line feed, carriage return, wrapping; no escape sequences).
package com.jediterm.terminal;

import com.jediterm.terminal.model.TerminalTextBuffer;

public final class Terminal {
  private final TerminalTextBuffer buffer;
  private final TextStyle style = new TextStyle();
  private int cursorX;
  private int cursorY;

  public Terminal(TerminalTextBuffer buffer) { this.buffer = buffer; }

  /** Column of the cursor, from 0. */
  public int getCursorX() { return cursorX; }

  /** Screen line of the cursor, from 0. */
  public int getCursorY() { return cursorY; }

  public void writeCharacters(String text) {
    buffer.lock();
    try {
      buffer.getOrCreateScreenLine(cursorY);
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c == '\n') newLine();
        else if (c == '\r') cursorX = 0;
        else {
          if (cursorX >= buffer.getWidth()) {
            buffer.getOrCreateScreenLine(cursorY).setWrapped(true);
            newLine();
          }
          buffer.writeString(cursorX++, cursorY, String.valueOf(c), style);
        }
      }
    }
    finally {
      buffer.unlock();
    }
  }

  private void newLine() {
    cursorX = 0;
    if (cursorY + 1 >= buffer.getHeight()) buffer.scrollUp();
    else cursorY++;
    buffer.getOrCreateScreenLine(cursorY);
  }
}
