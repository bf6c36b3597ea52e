// Stand-in for the IDE platform: a popup that shows the values of a tree step.
package com.intellij.openapi.ui.popup;

public interface TreePopup extends JBPopup {
}
