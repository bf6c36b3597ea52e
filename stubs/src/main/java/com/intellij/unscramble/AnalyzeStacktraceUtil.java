// Stand-in for the IDE platform: analysis of pasted stack traces, with the filters that find links in them.
package com.intellij.unscramble;

import com.intellij.execution.filters.Filter;
import com.intellij.openapi.extensions.ProjectExtensionPointName;

public final class AnalyzeStacktraceUtil {
  public static final ProjectExtensionPointName<Filter> EP_NAME = new ProjectExtensionPointName<>("com.intellij.analyzeStacktraceFilter", Filter.class);

  private AnalyzeStacktraceUtil() { }
}
