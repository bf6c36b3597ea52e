// Stand-in for the terminal widget library: the colours and options (bold, ...) of terminal text.
package com.jediterm.terminal;

import java.util.EnumSet;
import java.util.Set;

public final class TextStyle {
  public enum Option { BOLD, ITALIC, BLINK, DIM, INVERSE, UNDERLINED, HIDDEN }

  private final TerminalColor foreground;
  private final TerminalColor background;
  private final Set<Option> options;

  public TextStyle() { this(null, null); }

  public TextStyle(TerminalColor foreground, TerminalColor background, Option... options) {
    this.foreground = foreground;
    this.background = background;
    this.options = options.length == 0 ? EnumSet.noneOf(Option.class) : EnumSet.of(options[0], options);
  }

  /** Null for the default colour. */
  public TerminalColor getForeground() { return foreground; }

  /** Null for the default colour. */
  public TerminalColor getBackground() { return background; }

  public boolean hasOption(Option option) { return options.contains(option); }
}
