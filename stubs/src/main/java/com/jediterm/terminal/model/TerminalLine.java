// Stand-in for the terminal widget library: one line of a terminal: characters with their styles.
package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class TerminalLine {
  /** Fills cells that were skipped over and never written. */
  public static final char NUL = '\0';
  private static final TextStyle EMPTY = new TextStyle();

  private final StringBuilder text = new StringBuilder();
  private final List<TextStyle> styles = new ArrayList<>();
  private boolean wrapped;

  /** Writes over the cells from x on, filling any gap before x with NUL. */
  public void writeString(int x, String s, TextStyle style) {
    while (text.length() < x) {
      text.append(NUL);
      styles.add(EMPTY);
    }
    for (int i = 0; i < s.length(); i++) {
      int pos = x + i;
      if (pos < text.length()) {
        text.setCharAt(pos, s.charAt(i));
        styles.set(pos, style);
      }
      else {
        text.append(s.charAt(i));
        styles.add(style);
      }
    }
  }

  public int length() { return text.length(); }

  /** Whether the line goes on in the next line (it was wrapped at the terminal's width). */
  public boolean isWrapped() { return wrapped; }

  public void setWrapped(boolean wrapped) { this.wrapped = wrapped; }

  /** Runs of characters of one style; NUL cells make runs of their own. */
  public void forEachEntry(Consumer<TextEntry> consumer) {
    int start = 0;
    for (int i = 1; i <= text.length(); i++) {
      if (i == text.length() || styles.get(i) != styles.get(start) || (text.charAt(i) == NUL) != (text.charAt(start) == NUL)) {
        consumer.accept(new TextEntry(styles.get(start), new CharBuffer(text.substring(start, i))));
        start = i;
      }
    }
  }

  public static final class TextEntry {
    private final TextStyle style;
    private final CharBuffer text;

    public TextEntry(TextStyle style, CharBuffer text) {
      this.style = style;
      this.text = text;
    }

    public TextStyle getStyle() { return style; }

    public CharBuffer getText() { return text; }

    public boolean isNul() { return text.length() > 0 && text.charAt(0) == NUL; }
  }
}
