// Stand-in for the IDE platform: the direction of a separator line.
package com.intellij.ui;

public enum SeparatorOrientation { HORIZONTAL, VERTICAL }
