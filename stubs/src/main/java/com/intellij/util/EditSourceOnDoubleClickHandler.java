// Stand-in for the IDE platform: opens the source of what is double-clicked in a tree or list; marks the components it is installed on.
package com.intellij.util;

import com.intellij.openapi.util.Key;

public final class EditSourceOnDoubleClickHandler {
  /** Set (to true) on the components the handler is installed on. */
  public static final Key<Boolean> INSTALLED = Key.create("EditSourceOnDoubleClickHandlerInstalled");

  private EditSourceOnDoubleClickHandler() { }
}
