// Stand-in for the IDE platform: a build operation was skipped.
package com.intellij.build.events;

public interface SkippedResult extends EventResult {
}
