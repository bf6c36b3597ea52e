// Stand-in for the IDE platform: the tabbed layout of a run or debug tab, which consoles can add their parts to.
package com.intellij.execution.ui;

/**
 * Empty in this stub, unlike the platform's interface, which has layout methods.
 */
public interface RunnerLayoutUi {
}
