// Stand-in for the IDE platform: an action that may throw.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableRunnable<E extends Throwable> {
  void run() throws E;
}
