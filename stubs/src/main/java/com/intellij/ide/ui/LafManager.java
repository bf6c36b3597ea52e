// Stand-in for the IDE platform: the look-and-feel manager (nothing of it is read here).
package com.intellij.ide.ui;

public abstract class LafManager {
}
