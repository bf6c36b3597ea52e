// Stand-in for the IDE platform: a component that can step through occurrences (next/previous).
package com.intellij.ide;

public interface OccurenceNavigator {
}
