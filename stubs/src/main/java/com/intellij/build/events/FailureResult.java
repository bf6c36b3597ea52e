// Stand-in for the IDE platform: a build operation failed.
package com.intellij.build.events;

public interface FailureResult extends EventResult {
}
