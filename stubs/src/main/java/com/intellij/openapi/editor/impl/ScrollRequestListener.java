// Stand-in for the IDE platform: told of each request to scroll an editor.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;

public interface ScrollRequestListener {
  void scrollRequested(LogicalPosition targetPosition, ScrollType scrollType);
}
