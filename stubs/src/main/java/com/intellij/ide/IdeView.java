// Stand-in for the IDE platform: the view (project view, ...) where new files are created.
package com.intellij.ide;

public interface IdeView {
}
