// Stand-in for the IDE platform: a mutable int holder.
package com.intellij.openapi.util;

public final class IntRef {
  private int value;

  public IntRef() { this(0); }

  public IntRef(int value) { this.value = value; }

  public int get() { return value; }

  public void set(int value) { this.value = value; }

  public void inc() { value++; }
}
