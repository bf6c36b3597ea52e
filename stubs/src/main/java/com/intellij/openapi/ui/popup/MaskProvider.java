// Stand-in for the IDE platform: gives the shape of a popup window of a size.
package com.intellij.openapi.ui.popup;

import java.awt.Dimension;
import java.awt.Shape;

@FunctionalInterface
public interface MaskProvider {
  Shape getMask(Dimension size);
}
