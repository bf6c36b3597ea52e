// Stand-in for the IDE platform: how much analysis a file gets.
package com.intellij.codeInsight.daemon.impl.analysis;

public enum FileHighlightingSetting { NONE, SKIP_HIGHLIGHTING, SKIP_INSPECTION, ESSENTIAL, FORCE_HIGHLIGHTING }
