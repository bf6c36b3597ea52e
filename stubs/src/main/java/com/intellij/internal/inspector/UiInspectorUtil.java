// Stand-in for the IDE platform: helpers of the UI inspector; where a component was added is kept as a client property.
package com.intellij.internal.inspector;

import com.intellij.openapi.util.Key;

public final class UiInspectorUtil {
  /** The stack trace of where a component was added to its parent, when that is recorded. */
  public static final Key<Throwable> ADDED_AT_STACKTRACE = Key.create("uiInspector.addedAt");

  private UiInspectorUtil() { }
}
