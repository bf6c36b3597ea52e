// Stand-in for the IDE platform: a build operation succeeded.
package com.intellij.build.events;

public interface SuccessResult extends EventResult {
}
