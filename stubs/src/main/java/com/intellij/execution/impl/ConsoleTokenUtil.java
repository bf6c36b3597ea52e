// Stand-in for the IDE platform: the console content type that a console highlighter marks.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.Key;

public final class ConsoleTokenUtil {
  private static final Key<ConsoleViewContentType> CONTENT_TYPE = Key.create("ConsoleViewContentType");

  private ConsoleTokenUtil() { }

  /** Null for markers that no console made. */
  public static ConsoleViewContentType getTokenType(RangeMarker marker) { return marker.getUserData(CONTENT_TYPE); }

  static void setTokenType(RangeMarker marker, ConsoleViewContentType type) { marker.putUserData(CONTENT_TYPE, type); }
}
