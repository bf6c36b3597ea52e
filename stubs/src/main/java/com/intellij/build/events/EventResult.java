// Stand-in for the IDE platform: the result of a finished build operation.
package com.intellij.build.events;

public interface EventResult {
}
