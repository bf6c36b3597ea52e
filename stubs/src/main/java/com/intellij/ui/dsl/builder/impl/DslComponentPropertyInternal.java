// Stand-in for the IDE platform: client property keys the UI DSL puts on the components it makes.
package com.intellij.ui.dsl.builder.impl;

public final class DslComponentPropertyInternal {
  /** Where the component was made (a Throwable), when that is recorded. */
  public static final String CREATION_STACKTRACE = "DSL.creationStackTrace";

  private DslComponentPropertyInternal() { }
}
