// Stand-in for the IDE platform: marks what works while indexes are not ready.
package com.intellij.openapi.project;

public interface DumbAware { }
