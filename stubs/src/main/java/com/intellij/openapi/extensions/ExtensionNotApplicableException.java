// Stand-in for the IDE platform: thrown by an extension's constructor when it does not apply here; the extension is then skipped.
package com.intellij.openapi.extensions;

public final class ExtensionNotApplicableException extends RuntimeException {
  private ExtensionNotApplicableException() { super(null, null, false, false); }

  public static ExtensionNotApplicableException create() { return new ExtensionNotApplicableException(); }
}
