// Stand-in for the terminal widget library: the text of a terminal: the screen, the history above it, and the alternate screen.
package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;
import java.util.concurrent.locks.ReentrantLock;

public final class TerminalTextBuffer {
  private final ReentrantLock lock = new ReentrantLock();
  private final int width;
  private final int height;
  /**
   * History grows without limit in this stub; the library drops the oldest lines past a set count.
   */
  private final LinesBuffer history = new LinesBuffer();
  private final LinesBuffer mainScreen = new LinesBuffer();
  private LinesBuffer screen = mainScreen;

  public TerminalTextBuffer(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() { return width; }

  public int getHeight() { return height; }

  public void lock() { lock.lock(); }

  public void unlock() { lock.unlock(); }

  public LinesBuffer getHistoryBuffer() { return history; }

  public LinesBuffer getScreenBuffer() { return screen; }

  public boolean isUsingAlternateBuffer() { return screen != mainScreen; }

  /** Full-screen programs draw on an empty alternate screen; switching back shows the main screen again. */
  public void useAlternateBuffer(boolean enabled) {
    lock();
    try {
      screen = enabled ? new LinesBuffer() : mainScreen;
    }
    finally {
      unlock();
    }
  }

  /** The screen line y, created with the lines above it if needed. */
  public TerminalLine getOrCreateScreenLine(int y) {
    while (screen.getLineCount() <= y) screen.addLine(new TerminalLine());
    return screen.getLine(y);
  }

  /** Moves the top screen line into the history (dropped on the alternate screen). */
  public void scrollUp() {
    if (screen.getLineCount() == 0) return;
    TerminalLine top = screen.removeFirst();
    if (!isUsingAlternateBuffer()) history.addLine(top);
  }

  public void writeString(int x, int y, String text, TextStyle style) { getOrCreateScreenLine(y).writeString(x, text, style); }
}
