// Stand-in for the IDE platform: a task for a merging queue; equal identities replace each other.
package com.intellij.util.ui.update;

import java.util.Objects;

public abstract class Update implements Runnable {
  private final Object identity;

  protected Update(Object identity) { this.identity = identity; }

  public Object getIdentity() { return identity; }

  /** Whether this update also does the other's work (then the other is dropped). */
  public boolean canEat(Update update) { return false; }

  public boolean isExpired() { return false; }

  @Override
  public boolean equals(Object o) { return o instanceof Update && Objects.equals(identity, ((Update)o).identity); }

  @Override
  public int hashCode() { return Objects.hashCode(identity); }
}
