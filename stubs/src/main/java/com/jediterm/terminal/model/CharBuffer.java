// Stand-in for the terminal widget library: characters of a terminal line.
package com.jediterm.terminal.model;

public final class CharBuffer implements CharSequence {
  private final String chars;

  public CharBuffer(String chars) { this.chars = chars; }

  @Override
  public int length() { return chars.length(); }

  @Override
  public char charAt(int index) { return chars.charAt(index); }

  @Override
  public CharSequence subSequence(int start, int end) { return new CharBuffer(chars.substring(start, end)); }

  @Override
  public String toString() { return chars; }
}
