// Stand-in for the IDE platform: how a toolbar lays out its buttons.
package com.intellij.openapi.actionSystem.toolbarLayout;

import java.awt.Container;
import java.awt.Rectangle;
import java.util.List;

public interface ToolbarLayoutStrategy {
  List<Rectangle> calculateBounds(Container toolbar);
}
