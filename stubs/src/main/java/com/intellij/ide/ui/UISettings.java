// Stand-in for the IDE platform: the appearance settings of the IDE (nothing of them is read here).
package com.intellij.ide.ui;

public final class UISettings {
}
